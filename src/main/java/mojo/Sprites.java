/*
 * Draws solid rectangles and manages the scissor clip for 2D drawing. drawSprite scales and moves
 * one shared quad transform, so each call overwrites it. It then draws the first quad of the
 * vertex buffer held in clipState. setClip intersects a requested rectangle with scissorRect,
 * keeps the result in clipRect and issues a GL scissor call only when the rectangle changes.
 */
package mojo;

import android.opengl.GLES20;

import game.render.Transform2D;

public abstract class Sprites {
   public static final IntRect clipRect = new IntRect();
   public static final IntRect scissorRect = new IntRect();
   public static final Transform2D spriteQuad;
   public static Texture clipState;

   public static void drawSprite(int color, float x, float y, float width, float height) {
      Transform2D transform = spriteQuad;
      // The buffer's first quad spans 0..1, so scaling by width and height and translating by x
      // and y covers x..x+width and y..y+height.
      transform.setScale(width, height);
      transform.m02 = x;
      transform.m12 = y;
      GameRegistry.setColor(color);
      GameRegistry.setSource(null);
      GameRegistry.setTransform(transform);
      GameRegistry.bindVertexBuffer(clipState, 0);
      GameRegistry.drawQuadAt(0);
   }

   public static void setClip(int left, int top, int width, int height) {
      IntRect clip = clipRect;
      clip.x = left;
      clip.y = top;
      clip.width = width;
      clip.height = height;
      IntRect scissor = scissorRect;
      int scissorLeft = scissor.x;
      int scissorTop = scissor.y;
      int scissorRight = scissorLeft + scissor.width;
      int scissorBottom = scissorTop + scissor.height;
      // Intersects with the scissor rectangle, e.g. a request of 0,0,100,100 against a scissor of
      // 50,50,200,200 gives 50,50,50,50; a width or height of zero or less means no overlap.
      int right = Math.min(width + left, scissorRight);
      int bottom = Math.min(height + top, scissorBottom);
      left = Math.max(left, scissorLeft);
      top = Math.max(top, scissorTop);
      width = right - left;
      height = bottom - top;
      clip.x = left;
      clip.y = top;
      clip.width = width;
      clip.height = height;
      boolean clipValid = width > 0 && height > 0;
      if (clipValid) {
         IntRect engineScissor = GameRegistry.scissorRect;
         // Skips the GL call when the engine's cached rectangle already matches.
         if (engineScissor.x != left || engineScissor.y != top || engineScissor.width != width || engineScissor.height != height) {
            engineScissor.x = left;
            engineScissor.y = top;
            engineScissor.width = width;
            engineScissor.height = height;
            // GL scissor origin is bottom-left
            GLES20.glScissor(left, GameHost.viewportHeight - (top + height), width, height);
         }
      }

      // Scissoring is switched on only for a non-empty intersection; for an empty one the engine's
      // scissor rectangle is left as it was.
      GameRegistry.setScissorEnabled(clipValid);
   }

   static {
      spriteQuad = new Transform2D();
      new Transform2D();
   }
}
