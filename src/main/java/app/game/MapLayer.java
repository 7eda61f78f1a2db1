/*
 * Draws one scrolling tile layer as a single indexed draw over the columns visible to the camera,
 * using the tiles texture and the layerA and layerB buffers. readDatum loads a DataRecord header
 * whose baseValue sets the column width, and optional map bounds with raw tile bytes.
 */
package app.game;

import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameRegistry;
import mojo.Texture;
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

  public Texture layerA;

  public Texture layerB;

  // One instance is created when the class loads.
  static {
    new MapLayer();
  }

  @Override
  public final void assign(Datum src) {
    copyFrom((MapLayer) src);
  }

  @Override
  public final Datum newInstance() {
    return new MapLayer();
  }

  @Override
  public final void onUpdate() {
    int surface = (GameScreen2.cameraY >> 16)
        + GameScreen2.screenHeight;
    // Skips drawing when lastRow lies below the screen's bottom edge in pixels.
    if (lastRow > surface)
      return;

    int x = GameScreen2.cameraX;
    int baseValue = header.baseValue;
    int ownerIndex = (x >> 16) - mapPad;
    int endX = ownerIndex + GameScreen2.screenWidth - 1;
    // Columns come from the camera's pixel x less mapPad, e.g. camera 250, mapPad 10, width 100,
    // baseValue 64 gives columns 3 to 5, so 3 quads and 18 indices.
    int startColumn = ownerIndex / baseValue;
    int endColumn = endX / baseValue;
    int numQuads = endColumn - startColumn + 1;

    // Moving by the negative camera position puts world coordinates in screen space.
    GameRegistry.translate(-GameScreen2.cameraX,
        -GameScreen2.cameraY);

    GameRegistry.setTransform(transform);

    GameRegistry.setColor(animFrame);

    GameRegistry.setSource(tiles);

    GameRegistry.bindVertexBuffer(layerA, 0);

    GameRegistry.bindIndexBuffer(layerB, startColumn * 4);
    GameRegistry.drawIndexed(numQuads * 6);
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
