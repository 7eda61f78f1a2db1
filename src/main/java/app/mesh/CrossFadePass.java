/*
 * Resamples its input through the shared ResampleFilter in one or two draws. Variant 1 draws once,
 * with parameters (0, 1), straight into the output. Other variants first draw with (1, 0) into a
 * temporary target that has the host width and the input height, then draw that target with (0, 1)
 * into the output. packSize reports no change at host size, and rebuildChain then leaves this pass
 * out of the chain.
 */
package app.mesh;

import mojo.GameHost;
import mojo.GameRegistry;

public final class CrossFadePass extends RenderPass {
  public static CrossFadePass instance;
  public ResampleFilter layer;
  public RenderTarget tempTarget;

  @Override
  public final void prepare() {
    flags = flags & ~1 | 1;
    markDirty();
  }

  @Override
  public final void attachInput(RenderTarget target, boolean needsOutput) {
    if (ResampleFilter.instance == null) {
      ResampleFilter.instance = new ResampleFilter(0);
    }
    layer = ResampleFilter.instance;
    layer.program = layer.selectProgram(variant);
    inputTarget = target;
    int w = GameHost.width;
    int h = GameHost.height;
    int samples = target.samples;
    tempTarget = null;
    if (variant == 0) {
      // Only the width changes in the first draw, so the temporary target keeps the input height.
      tempTarget = owner.acquireTarget(null, w, target.height, samples);
    }
    if (needsOutput) {
      // The output always has the full host size, whatever size the input has.
      outputTarget = owner.acquireTarget(outputTarget, w, h, samples);
    } else {
      outputTarget = null;
    }
  }

  @Override
  public final void render() {
    GameRegistry.currentProgram = layer;
    if (variant == 1) {
      layer.setParams(0.0F, 1.0F, inputTarget.width, inputTarget.height);
      owner.bindTarget(outputTarget);
      RenderContext.drawFullscreen(inputTarget.texture);
    } else {
      layer.setParams(1.0F, 0.0F, inputTarget.width, inputTarget.height);
      owner.bindTarget(tempTarget);
      RenderContext.drawFullscreen(inputTarget.texture);
      layer.setParams(0.0F, 1.0F, tempTarget.width, tempTarget.height);
      owner.bindTarget(outputTarget);
      RenderContext.drawFullscreen(tempTarget.texture);
    }
  }

  @Override
  public final int packSize(int currentPacked, int newPacked) {
    // Returning 0 tells rebuildChain that this pass does not change the size. For example, 1280 by
    // 720 on a 1280 by 720 host gives 0; any other size gives (w << 16) | h.
    return (currentPacked == GameHost.width && newPacked == GameHost.height)
        ? 0
        : ((currentPacked << 16) | newPacked);
  }

  @Override
  public final void invalidateSize() {
    if (stateId == RenderContext.currentStateId) {
      owner.enabledMask = -1;
    }
  }
}
