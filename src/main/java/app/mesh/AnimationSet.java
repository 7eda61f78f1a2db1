/*
 * Manages a set of sprites that are loaded from Assets at index baseIndex + i, and uses the bits
 * of loadedMask to record which sprites are loaded. findByName searches the static all array.
 * getFrame uses frameSprites and frameBounds to cut a frame out of its sprite, then caches the
 * result. loadAll and updateLoadMask load or dispose sprites one bit at a time. A frame's sprite
 * must be loaded before getFrame reads its position and texture.
 */
package app.mesh;

import mojo.Actor;
import mojo.Assets;

public final class AnimationSet {
  public static AnimationSet[] all;
  public String name;
  public int baseIndex;
  public short[] frameIds;
  public short[] frameSprites;
  public short[] frameBounds;
  public int loadedMask;
  public Actor[] sprites;
  public Actor[] frameCache;

  /**
   * Scans all in order and returns the first set with an equal name, or null if none matches; name
   * must be non-null because equals is called on it.
   */
  public static AnimationSet findByName(String name) {
    for (int i = 0; i < all.length; i++) {
      if (name.equals(all[i].name)) return all[i];
    }
    return null;
  }

  public final Actor getFrame(int index) {
    if (frameCache == null) {
      frameCache = new Actor[frameSprites.length];
    }
    Actor entry = frameCache[index];
    if (entry == null) {
      short spriteIndex = frameSprites[index];
      Actor base = sprites[spriteIndex];
      // frameBounds stores four shorts per frame: x, y, width and height. For example, frame 3
      // reads entries 12 to 15.
      int b = index * 4;
      int x = frameBounds[b];
      int y = frameBounds[b + 1];
      int w = frameBounds[b + 2];
      int h = frameBounds[b + 3];

      // Sub-region of the base sprite sharing its texture
      Actor subBatch = new Actor();
      // The frame's offsets are relative to the base sprite's position, so the sub-region moves
      // with the sprite's own placement.
      subBatch.x = base.x + x;
      subBatch.y = base.y + y;
      subBatch.width = w;
      subBatch.height = h;
      subBatch.texture = base.texture;
      subBatch.region = Actor.buildRegion(subBatch);
      entry = subBatch;
      frameCache[index] = subBatch;
    }
    return entry;
  }

  public final void loadAll() {
    for (int i = 0; i < sprites.length; i++) {
      // Bit i set in loadedMask means sprites[i] is loaded, so a sprite that is already loaded is
      // not loaded again.
      if ((loadedMask & (1 << i)) == 0) {
        sprites[i] = Assets.load(baseIndex + i);
        loadedMask = loadedMask | (1 << i);
      }
    }
  }

  /**
   * First disposes the sprites that are loaded but cleared in mask, then loads the ones set in
   * mask but not yet loaded. For example, loaded 0b011 with mask 0b110 disposes sprite 0, loads
   * sprite 2 and leaves sprite 1 alone.
   */
  public final void updateLoadMask(int mask) {
    int len = sprites.length;
    for (int i = 0; i < len; i++) {
      int bit = 1 << i;
      if ((loadedMask & bit) != 0 && (bit & mask) == 0) {
        sprites[i].dispose();
        sprites[i] = null;
      }
    }
    for (int i = 0; i < len; i++) {
      int bit = 1 << i;
      if ((loadedMask & bit) == 0 && (bit & mask) != 0) {
        sprites[i] = Assets.load(baseIndex + i);
      }
    }
    loadedMask = mask;
  }
}
