/*
 * A shader entity for resampling, with a four-float parameter block uploaded to uniform slot 6.
 * Variant 1 loads the single program built from "figures"; other variants keep a table of the two
 * named programs from which selectProgram chooses. setParams stores the values and sets dirty bit
 * 0x40, and onBind sets that bit again so the block is sent again after every bind. applyUniforms
 * uploads the block when the bit is set, then passes the flags on to the superclass.
 */
package app.mesh;

import android.opengl.GLES20;

import game.render.Matrix2D;

import mojo.Entity;
import mojo.Motion;

public final class ResampleFilter extends Entity {
  public static ResampleFilter instance;
  public static ResampleFilter figuresInstance;
  public static final String[] shaderNames = {"resample_magic", "resample_bicubic"};
  public final int variant;
  public final Matrix2D params;

  public ResampleFilter(int variant) {
    super();
    this.variant = variant;
    switch (variant) {
      case 1:
        this.params = new Matrix2D();
        this.program = Motion.load("figures");
        break;
      default:
        this.params = new Matrix2D();
        String[] names = shaderNames;
        this.programs = new Motion[names.length];
        this.programNames = names;
    }
  }

  @Override
  public final void applyUniforms(int flags) {
    switch (variant) {
      case 0:
        {
          if ((flags & 0x40) != 0) {
            Motion shader = this.program;
            Matrix2D m = this.params;
            float v0 = m.a;
            float v1 = m.b;
            float v2 = m.c;
            float v3 = m.d;
            int loc = shader.uniformLocations[6];
            // A location of -1 means the program has no such uniform, so the upload is skipped.
            if (loc != -1) {
              GLES20.glUniform4f(loc, v0, v1, v2, v3);
            }
          }
          // flags & -3 clears the bit of value 2 before the superclass sees the flags, but only
          // for variant 0; other variants pass the flags on unchanged.
          super.applyUniforms(flags & -3);
          return;
        }
      default:
        {
          if ((flags & 0x40) != 0) {
            Motion shader = this.program;

            Matrix2D m = this.params;
            float v0 = m.a;
            float v1 = m.b;
            float v2 = m.c;
            float v3 = m.d;
            int loc = shader.uniformLocations[6];
            if (loc != -1) {
              GLES20.glUniform4f(loc, v0, v1, v2, v3);
            }
          }
          super.applyUniforms(flags);
          return;
        }
    }
  }

  /**
   * CrossFadePass passes a pair of 0 and 1 values first, then the source width and height. Any
   * call marks the block for upload even if the values did not change.
   */
  public void setParams(float width, float height, float scaleX, float scaleY) {
    Matrix2D m = this.params;
    m.a = width;
    m.b = height;
    m.c = scaleX;
    m.d = scaleY;
    this.dirtyFlags |= 0x40;
  }

  @Override
  public final void onBind() {
    switch (variant) {
      case 0:
        {
          super.onBind();
          this.dirtyFlags |= 0x40;
          break;
        }
      default:
        {
          super.onBind();
          this.dirtyFlags |= 0x40;
        }
    }
  }
}
