/*
 * Draws its input to the bound target with the default program as one fullscreen quad.
 */
package app.mesh;

import mojo.GameRegistry;
import mojo.TextureTarget;

public final class ClearPass extends RenderPass {
  public static ClearPass instance;

  @Override
  public final void prepare() {
    // Sets bit 1; markDirty then sets bit 2, the enabled bit that rebuildChain looks for.
    flags = flags & ~1 | 1;
    markDirty();
  }

  @Override
  public final void draw(TextureTarget src) {
    GameRegistry.currentProgram = GameRegistry.defaultProgram;
    RenderContext.drawFullscreen(src);
  }
}
