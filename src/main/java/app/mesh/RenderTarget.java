/*
 * Pairs a framebuffer with its texture; stamp marks the generation that claimed it.
 */
package app.mesh;

import androidx.fragment.app.Framebuffer;

import mojo.TextureTarget;

public final class RenderTarget {
  public int width;
  public int height;
  public int samples;
  public TextureTarget texture;
  public Framebuffer framebuffer;
  public int stamp;
}
