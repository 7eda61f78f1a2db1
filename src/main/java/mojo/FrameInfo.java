/*
 * Plain mutable record of a frame's label, size, timestamp and payload.
 */
package mojo;

public final class FrameInfo {
   public String label;
   public int width;
   public int height;
   public long timestamp;
   public Object payload;
}
