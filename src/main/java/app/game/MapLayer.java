package app.game;

import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GLState;
import mojo.RenderLayer;
import mojo.TextureTarget;

public final class MapLayer extends TransformSprite {

  public int mapHeight;
  public TextureTarget tiles;
  public int lastRow;
  public byte[] tileData;
  public DataRecord header;
  public int mapLeft;
  public int mapTop;
  public int mapWidth;
  public int mapPad;

  public RenderLayer layerA;

  public RenderLayer layerB;

  // One instance is created when the class loads.
  static {
    new MapLayer();
  }

  @Override
  public final void copyFrom(Datum src) {
    copyTransformFrom((MapLayer) src);
  }

  @Override
  public final Datum createEmpty() {
    return new MapLayer();
  }

  @Override
  public final void onUpdate() {
    int surface = (GameScreen.cameraY >> 16)
        + GameScreen.screenHeight;
    // Skips drawing while lastRow lies below camera row plus screen height.
    if (lastRow > surface)
      return;

    int x = GameScreen.cameraX;
    int baseValue = header.baseValue;
    // For example, with camera pixel 300, mapPad 0, screenWidth 320 and baseValue 64, columns 4 to
    // 9 are drawn, giving 6 quads. baseValue must be nonzero.
    int ownerIndex = (x >> 16) - mapPad;
    int endX = ownerIndex + GameScreen.screenWidth - 1;
    int startColumn = ownerIndex / baseValue;
    int endColumn = endX / baseValue;
    int numQuads = endColumn - startColumn + 1;

    // The camera translation is set before the sprite transform is applied.
    GLState.translate(-GameScreen.cameraX,
        -GameScreen.cameraY);

    GLState.applyTransform(transform);

    GLState.setMaterial(animFrame);

    GLState.bindTexture(tiles);

    GLState.bindVertexLayer(layerA);

    // The index offset advances 4 per column, and each quad uses 6 indices (two triangles).
    GLState.bindIndexLayer(layerB, startColumn * 4);
    GLState.setIndexCount(numQuads * 6);

    GLState.drawElements();
  }

  @Override
  public final void readDatum(BitStreamReader in) {
    super.readDatum(in);
    header = new DataRecord();
    header.readDatum(in);

    if (in.readBit()) {
      mapLeft = in.readShort();
      mapTop = in.readShort();
      mapWidth = in.readShort();
      mapHeight = in.readShort();
      tileData = in.readBytes();
    }
  }
}
