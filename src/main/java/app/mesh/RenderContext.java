/*
 * Owns the post-processing chain and a small pool of offscreen render targets. rebuildChain
 * gathers the enabled passes; when that set changes, it acquires a screen-sized target, asks each
 * pass for its packed output size, and links the passes that report a size so each reads the
 * previous one's output. acquireTarget hands out pooled targets matched by size and sample count,
 * and uses a generation stamp to mark the ones already taken. bindTarget and applyViewport bind
 * framebuffers and pass viewport size changes on to the projection, scissor, theme and activity.
 */
package app.mesh;

import android.opengl.GLES20;
import android.opengl.GLES30;

import androidx.fragment.app.Framebuffer;

import app.game.TiledBackground;
import app.game.UiTheme;

import game.render.Transform2D;

import mojo.Activity;
import mojo.GLHandle;
import mojo.GameHost;
import mojo.GameRegistry;
import mojo.IntRect;
import mojo.Sprites;
import mojo.Texture;
import mojo.TextureTarget;

public final class RenderContext {
  public int pendingId;
  public final RenderPass[] passes = new RenderPass[8];
  public int passCount;
  /**
   * rebuildChain reads the first passCount entries; bit i of every chain mask refers to index i
   * here.
   */
  public final RenderPass[] allPasses = new RenderPass[8];
  public final RenderPass[] enabledPasses = new RenderPass[8];
  public int orderedCount; // current array length
  public final RenderPass[] orderedPasses = new RenderPass[8];
  /**
   * With eight pass slots a built mask is at most 0xFF, so -1 never equals one.
   */
  public int enabledMask; // -1 forces a rebuild
  public int filterMode;
  public RenderTarget currentTarget;
  public int boundViewport; // packed (width << 16 | height)
  public int currentViewport;
  public int targetCount;
  public final RenderTarget[] targetPool = new RenderTarget[8];
  public int generation; // incremented to invalidate stamps

  /**
   * invalidateSize compares a pass's stateId with this value before it forces a rebuild.
   */
  public static int currentStateId;
  public static Texture currentBatch;
  public static final Transform2D scratchRect = new Transform2D();

  /**
   * Scales the shared transform to the viewport size with zero translation, then draws four
   * vertices from currentBatch, starting at offset 0, with src as the texture.
   */
  public static void drawFullscreen(TextureTarget src) {
    float w = GameHost.viewportWidth;
    float h = GameHost.viewportHeight;
    scratchRect.setScale(w, h);
    scratchRect.m02 = 0;
    scratchRect.m12 = 0;
    GameRegistry.setSource(src);
    GameRegistry.setTransform(scratchRect);
    GameRegistry.bindVertexBuffer(currentBatch, 0);
    GameRegistry.drawQuadAt(4);
  }

  /**
   * A null rt selects the default framebuffer at host size. glViewport is called only when the
   * packed size differs from boundViewport; for example, 1920 by 1080 packs to 0x07800438.
   */
  public final void bindTarget(RenderTarget rt) {
    int sizeKey;
    if (rt == null) {
      String tag = GameRegistry.glTag;
      // The bound id is recorded in GameRegistry.boundFramebuffer. acquireTarget reads it to
      // restore the binding after attaching textures.
      GameRegistry.boundFramebuffer = 0;
      GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
      sizeKey = (GameHost.width << 16) | GameHost.height;
    } else {
      Framebuffer fb = rt.framebuffer;
      String tag = GameRegistry.glTag;
      GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, GameRegistry.boundFramebuffer = ((GLHandle) fb.handle).id);
      sizeKey = (rt.width << 16) | rt.height;
    }
    if (boundViewport != sizeKey) {
      boundViewport = sizeKey;
      // The width sits in the high 16 bits and the height in the low 16 bits, so both must fit in
      // 16 bits for the packing to round-trip.
      int w = sizeKey >> 16;
      int h = sizeKey & 0xFFFF;
      GLES20.glViewport(0, 0, w, h);
    }
  }

  /**
   * A target is free when its stamp differs from the current generation. The returned target is
   * stamped with that generation, so later calls in the same generation skip it. The hint is tried
   * first so that a pass keeps its previous target when it can.
   */
  public final RenderTarget acquireTarget(RenderTarget hint, int width, int height, int samples) {
    int gen = generation;
    // Fast path: hint is free and compatible
    if (hint != null
        && hint.stamp != gen
        && hint.width == width
        && hint.height == height
        && hint.samples == samples) {
      hint.stamp = gen;
      return hint;
    }
    // Search pool for a free, compatible target
    RenderTarget rt = null;
    for (int i = 0; i < targetCount; i++) {
      RenderTarget candidate = targetPool[i];
      if (candidate.stamp != gen
          && candidate.width == width
          && candidate.height == height
          && candidate.samples == samples) {
        rt = candidate;
        break;
      }
    }
    // Pool miss — allocate new target
    if (rt == null) {
      String tag = GameRegistry.glTag;
      // A newly created framebuffer gets a generated GL id and a new color texture of the
      // requested size.
      Framebuffer fb = new Framebuffer(5);
      int[] ids = GameRegistry.scratchIds;
      GLES20.glGenFramebuffers(1, ids, 0);
      int fbId = ids[0];
      GLHandle handle = (GLHandle) fb.handle;
      handle.id = fbId;
      TextureTarget tex = GameRegistry.createRenderTexture(width, height, samples);
      int boundId = handle.id;
      int texId = tex.handle.id;
      // If the new framebuffer is not the bound one, it is bound only while the texture is
      // attached, and then the binding recorded in boundFramebuffer is restored.
      if (GameRegistry.boundFramebuffer == boundId) {
        GLES20.glFramebufferTexture2D(GLES30.GL_DRAW_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        GLES20.glCheckFramebufferStatus(GLES30.GL_DRAW_FRAMEBUFFER);
      } else {
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, boundId);
        GLES20.glFramebufferTexture2D(GLES30.GL_DRAW_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        GLES20.glCheckFramebufferStatus(GLES30.GL_DRAW_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, GameRegistry.boundFramebuffer);
      }
      rt = new RenderTarget();
      rt.width = width;
      rt.height = height;
      rt.samples = samples;
      rt.texture = tex;
      rt.framebuffer = fb;
      // The pool has eight slots and grows by one for each target allocated.
      targetPool[targetCount++] = rt;
    }
    rt.stamp = gen;
    return rt;
  }

  /**
   * Only acts when the set of enabled passes (flag bit 2) differs from enabledMask. If no pass is
   * enabled, rendering goes straight to the screen.
   */
  public final void rebuildChain() {
    int enabledCount = 0;
    int mask = 0;
    for (int i = 0; i < passCount; i++) {
      RenderPass pass = allPasses[i];
      if ((pass.flags & 2) != 0) {
        mask = mask | (1 << i);
        enabledPasses[enabledCount++] = pass;
      }
    }
    if (enabledMask != mask) {
      enabledMask = mask;
      if (enabledCount == 0) {
        currentTarget = null;
        applyViewport();
        return;
      }
      // Bumping the generation frees every pooled target at once, so the whole chain acquires its
      // targets again.
      generation++;
      RenderPass first = enabledPasses[0];
      RenderTarget previous = currentTarget;
      int mode = filterMode;
      int screenSize = GameHost.instance.sizeKey();
      RenderTarget tex =
          first.owner.acquireTarget(previous, screenSize >> 16, screenSize & 0xFFFF, mode);
      currentTarget = tex;
      applyViewport();
      // Pack viewport as (width << 16 | height)
      int sizeKey = (currentTarget.width << 16) | currentTarget.height;
      int rebuilt = 0;
      for (int i = 0; i < enabledCount; i++) {
        RenderPass pass = enabledPasses[i];
        // Each pass receives the size produced by the last pass that reported one. The base
        // packSize never returns 0 for a nonzero size, so a base pass is always linked;
        // CrossFadePass at host size returns 0 and is skipped.
        int newSize = pass.packSize(sizeKey >> 16, sizeKey & 0xFFFF);
        if (newSize != 0) {
          rebuilt = rebuilt | (1 << i);
          sizeKey = newSize;
        }
      }
      orderedCount = 0;
      tex = currentTarget;
      for (int i = 0; i < enabledCount; i++) {
        int bit = 1 << i;
        if ((bit & rebuilt) != 0) {
          // A pass needs output if any subsequent pass also rebuilt
          int remaining = (1 << (i + 1)) - 1;
          boolean hasDependents = (~remaining & rebuilt) != 0;
          RenderPass pass = enabledPasses[i];
          // Stamping the input with a new generation keeps acquireTarget from handing that same
          // target back as this pass's output, while targets from two passes back become free
          // again.
          tex.stamp = ++generation;
          pass.attachInput(tex, hasDependents);
          orderedPasses[orderedCount++] = pass;
          tex = pass.outputTarget;
        }
      }
    }
  }

  /**
   * The size comes from the current target, or from the host when there is none. When it changes,
   * this updates the GameHost viewport and projection, resets the scissor to the full size,
   * reapplies the theme and rebuilds its tiled background mesh, and notifies the activity if its
   * surface size differs.
   */
  public final void applyViewport() {
    int sizeKey;
    if (currentTarget == null) {
      sizeKey = (GameHost.width << 16) | GameHost.height;
    } else {
      sizeKey = (currentTarget.width << 16) | currentTarget.height;
    }
    if (currentViewport != sizeKey) {
      currentViewport = sizeKey;
      GameHost host = GameHost.instance;
      int w = sizeKey >> 16;
      int h = sizeKey & 0xFFFF;
      GameHost.viewportWidth = w;
      GameHost.viewportHeight = h;
      GameHost.updateProjection();
      IntRect scissorRect = Sprites.scissorRect;
      scissorRect.x = 0;
      scissorRect.y = 0;
      scissorRect.width = w;
      scissorRect.height = h;
      UiTheme theme = UiTheme.instance;
      if (theme != null) {
        UiTheme.applyTheme();
        TiledBackground bg = (TiledBackground) theme.payload;
        if (bg != null) {
          bg.buildMesh();
        }
      }
      Activity act = host.activity;
      if (act != null) {
        // This is packed again from the GameHost fields just set, so the activity sees the same
        // size as the projection.
        sizeKey = (GameHost.viewportWidth << 16) | GameHost.viewportHeight;
        if (act.surfaceSize != sizeKey) {
          act.surfaceSize = sizeKey;
          act.onSizeChanged();
        }
      }
    }
  }
}
