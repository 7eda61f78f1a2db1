/*
 * Base for chain passes. rebuildChain calls packSize and then attachInput, and render binds
 * outputTarget (null meaning the screen) and draws the input texture through draw.
 */
package app.mesh;

import mojo.Base;
import mojo.TextureTarget;

public abstract class RenderPass extends Base {
  public RenderContext owner;
  public int flags;
  public RenderTarget inputTarget;
  public RenderTarget outputTarget;
  public int variant;
  public int stateId = -1;

  @Override
  public final void dispose() {}

  public abstract void prepare();

  public void attachInput(RenderTarget target, boolean needsOutput) {
    inputTarget = target;
    if (!needsOutput) {
      outputTarget = null;
      return;
    }
    // The output matches the input's size and samples and reuses the previous output when it is
    // still free.
    outputTarget = owner.acquireTarget(outputTarget, target.width, target.height, target.samples);
  }

  public void draw(TextureTarget input) {}

  public int packSize(int currentPacked, int newPacked) {
    return (currentPacked << 16) | newPacked;
  }

  public final void markDirty() {
    flags = flags & ~2 | 2;
  }

  /**
   * stateId starts at -1, so a pass forces a rebuild only once it is tagged with the current
   * state.
   */
  public void invalidateSize() {
    if (stateId == RenderContext.currentStateId) {
      owner.enabledMask = -1;
    }
  }

  public void render() {
    owner.bindTarget(outputTarget);
    draw(inputTarget.texture);
  }
}
