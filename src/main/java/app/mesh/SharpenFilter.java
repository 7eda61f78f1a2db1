/*
 * A shader entity with two named programs and two four-float blocks. sharpenParams goes to uniform
 * slot 6 when bit 0x40 is set, and ditherParams goes to slot 7 when bit 0x80 is set. onBind sets
 * both bits so both blocks are sent again after each bind, and ColorAdjustPass fills both blocks
 * before drawing.
 */
package app.mesh;

import android.opengl.GLES20;

import game.render.Matrix2D;

import mojo.Entity;
import mojo.Motion;

public final class SharpenFilter extends Entity {
  public static SharpenFilter instance;
  public static final String[] shaderNames = {"sharpen_cas", "sharpen_cas_dither"};
  public final Matrix2D sharpenParams = new Matrix2D();
  public final Matrix2D ditherParams = new Matrix2D();

  public SharpenFilter() {
    this.programs = new Motion[shaderNames.length];
    this.programNames = shaderNames;
  }

  @Override
  public final void applyUniforms(int flags) {
    if ((flags & 0x40) != 0) {
      Motion shader = this.program;
      Matrix2D m = this.sharpenParams;
      float v0 = m.a;
      float v1 = m.b;
      float v2 = m.c;
      float v3 = m.d;
      int loc = shader.uniformLocations[6];
      if (loc != -1) {
        GLES20.glUniform4f(loc, v0, v1, v2, v3);
      }
    }
    if ((flags & 0x80) != 0) {
      Motion shader = this.program;
      Matrix2D m = this.ditherParams;
      float v0 = m.a;
      float v1 = m.b;
      float v2 = m.c;
      float v3 = m.d;
      int loc = shader.uniformLocations[7];
      if (loc != -1) {
        GLES20.glUniform4f(loc, v0, v1, v2, v3);
      }
    }
    // Clears the bit of value 2 before the superclass handles the remaining flags.
    super.applyUniforms(flags & -3);
  }

  @Override
  public final void onBind() {
    super.onBind();
    this.dirtyFlags |= 0x40 | 0x80;
  }
}
