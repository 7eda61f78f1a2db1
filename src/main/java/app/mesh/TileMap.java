/*
 * Draws one tile quad. The tile at cursor supplies a frame id from its record in tileData, and the
 * shared AnimationSet maps that id to a sprite. The sprite's texture is then drawn from the shared
 * spriteBatch using the layer transform and zOrder as the color.
 */
package app.mesh;

import game.render.BoundingBox;
import game.render.ColorState;
import game.render.FixedBoundingBox;

import mojo.Actor;
import mojo.GameRegistry;
import mojo.Texture;

public final class TileMap {
  public static Texture spriteBatch;
  public static AnimationSet animations;

  public static final FixedBoundingBox transformBuffer = new FixedBoundingBox();

  public static final BoundingBox quadBuffer = new BoundingBox();

  public static final ColorState drawParams = new ColorState();

  public String[] names;

  public int[] layerOffsets;

  public short[] tileData;

  public short[] spriteIndices;

  public short[] tileIndices;

  public int extraCount;

  public int cursor;

  public int drawBase;

  public int zOrder;

  public static TileMap[] layerCache;

  // Number of fields used by this tile in the tile data array
  private static final int TILE_STRIDE = 6;

  public final void draw(ColorState layer) {
    int idx = cursor;
    int frameId = getSpriteIndex(idx);
    // The sprite for that frame must already be loaded, because its texture is read directly.
    short spriteIndex = animations.frameSprites[frameId];
    Actor sprite = animations.sprites[spriteIndex];
    GameRegistry.setColor(zOrder);
    GameRegistry.setTransform(layer);
    GameRegistry.setSource(sprite.texture);
    GameRegistry.bindVertexBuffer(spriteBatch, 0);
    // Each tile takes four entries in the batch. For example, drawBase 100 with cursor 3 draws at
    // 112.
    GameRegistry.drawQuadAt(drawBase + idx * 4);
  }

  public final int getSpriteIndex(int i) {
    // The frame id is the third of the six shorts in each tile record; for example, tile 2 reads
    // tileData[14].
    int offset = i * TILE_STRIDE;
    return tileData[offset + 2];
  }
}
