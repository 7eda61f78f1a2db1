/*
 * Draws its input through the shared SharpenFilter. The sharpen block receives the brightness and
 * the input size. The dither block receives a time-driven sine value, the contrast, and the size
 * divided by gamma. getInstance creates the single instance with default values and invalidates
 * the chain when the requested variant changes. attachInput picks the filter program for that
 * variant before the base class acquires an output target.
 */
package app.mesh;

import game.render.Matrix2D;

import mojo.Entity;
import mojo.GameHost;
import mojo.GameRegistry;
import mojo.TextureTarget;

public final class ColorAdjustPass extends RenderPass {
  public static ColorAdjustPass instance;
  public float brightness;
  public float contrast;
  public float gamma;
  public int time;

  public static ColorAdjustPass getInstance(int variant) {
    if (ColorAdjustPass.instance == null) {
      ColorAdjustPass a = new ColorAdjustPass();
      a.gamma = 1.0F;
      ColorAdjustPass.instance = a;
      a.brightness = 0.4F;
      a.contrast = 0.3F;
      a.gamma = 1.0F;
    }
    RenderPass result = ColorAdjustPass.instance;
    // invalidateSize forces a chain rebuild only when this pass's stateId equals
    // RenderContext.currentStateId.
    if (result.variant != variant) {
      result.variant = variant;
      result.invalidateSize();
    }
    return ColorAdjustPass.instance;
  }

  @Override
  public final void prepare() {
    flags = flags & ~1 | 1;
    markDirty();
  }

  @Override
  public final void attachInput(RenderTarget target, boolean needsOutput) {
    if (SharpenFilter.instance == null) {
      SharpenFilter.instance = new SharpenFilter();
    }
    Entity layer = SharpenFilter.instance;
    layer.program = layer.selectProgram(variant);
    super.attachInput(target, needsOutput);
  }

  @Override
  public final void draw(TextureTarget input) {
    time += GameHost.touchCounter;
    // time wraps every 63360 ticks, so tt stays in [0, 1) and the sine completes one period per
    // wrap. For example, time 15840 gives tt 0.25 and noise 1.
    float tt = time % 63360 / 63360.0F;
    float noise = (float) Math.sin(tt * 6.2831855F);
    if (SharpenFilter.instance == null) {
      SharpenFilter.instance = new SharpenFilter();
    }
    SharpenFilter pass = SharpenFilter.instance;
    float ww = input.width;
    float wh = input.height;
    float pEv = brightness;
    int flags = pass.dirtyFlags;
    Matrix2D m = pass.sharpenParams;
    int add = 0;
    // The sharpen uniforms are flagged with 0x40 only when a value has changed. The dither block
    // is flagged with 0x80 on every draw because noise changes every draw.
    if (m.a != pEv || m.b != 0.0F || m.c != ww || m.d != wh) {
      m.a = pEv;
      m.b = 0.0F;
      m.c = ww;
      m.d = wh;
      add = 0x40;
    }
    pass.dirtyFlags = flags | add;
    float rW = contrast;
    float rH = gamma;
    Matrix2D m2 = pass.ditherParams;
    m2.a = noise;
    m2.b = rW;
    // A larger gamma shrinks these values. For example, a width of 1920 with gamma 2.0 gives 960.
    m2.c = (ww / rH);
    m2.d = (wh / rH);
    pass.dirtyFlags |= 0x80;
    GameRegistry.currentProgram = pass;
    RenderContext.drawFullscreen(input);
  }
}
