/*
 * Plain holder for a board, origin, size, and frame id and delay arrays.
 */
package app.game;

public final class SpriteState {
   public Board sprite;
   public short originX;
   public short originY;
   public short width;
   public short height;
   public short[] frameIds;
   public short[] frameDelays;
}
