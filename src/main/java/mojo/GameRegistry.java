/*
 * The drawing state lives in static fields and mostly reaches GL late: setters record the program,
 * source texture, transform, colour, buffers and feature bits, and drawQuadAt or drawIndexed run
 * prepare, which applies every change in one fixed order before the draw call. Colour, transform
 * and view changes set ShaderState.dirtyFlags bits, which the program's applyUniforms turns into
 * uniform uploads. The write mask and framebuffer go to GL at once and skip repeated values. A
 * vertex buffer must be bound before any draw, and an index buffer before drawIndexed. GL calls
 * need the thread that holds the GL context.
 */
package mojo;

import android.opengl.GLES20;

import game.render.ColorState;
import game.render.ColorValue;
import game.render.Transform2D;

import java.nio.ByteBuffer;

/**
 * The GL state of the engine and its drawing calls. A draw takes the program, colour, transform,
 * texture and buffers set before it, and uploads only what changed. Colours are premultiplied
 * ARGB; the feature bits of pendingState are 1 blending, 2 dithering and 4 the scissor test.
 */
public final class GameRegistry {
    /**
     * FEATURES[i] is the GL capability of bit i of pendingState, the order prepare walks.
     */
    private static final int[] FEATURES = {GLES20.GL_BLEND, GLES20.GL_DITHER, GLES20.GL_SCISSOR_TEST};
    /** The GL format of an image with 0 to 4 components. */
    public static final int[] glFormats = {GLES20.GL_RGBA, GLES20.GL_ALPHA, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_RGB, GLES20.GL_RGBA};
    /**
     * One-slot array shared by the id-generating calls; its value is read right after each call.
     */
    public static final int[] scratchIds = new int[1];
    public static final IntRect scissorRect = new IntRect();
    public static final Transform modelView = new Transform();
    public static final Transform2D transform = new Transform2D();
    public static String rendererName;
    public static String glTag;
    /**
     * Last framebuffer bound through bindFramebuffer; it matches GL only while every bind goes
     * through here.
     */
    public static int boundFramebuffer;
    /**
     * Bits 1, 2, 4 and 8 let red, green, blue and alpha be written; 15 writes all four.
     */
    public static int writeMask = 15;
    /**
     * Features the next draw wants; appliedState is what GL has, and prepare reconciles the two.
     */
    public static int pendingState;
    public static int appliedState;
    /**
     * -1 is 0xFFFFFFFF, opaque white, which leaves a texture untinted.
     */
    public static int color = -1;
    public static boolean filtering;
    /**
     * Must be set before the first draw, since prepare falls back to it when currentProgram is
     * null.
     */
    public static Entity defaultProgram;
    /** The program of the next draws; null draws with defaultProgram. */
    public static Entity currentProgram;
    /**
     * Motion.link clears this, so the next draw calls glUseProgram again.
     */
    public static Entity boundProgram;
    /**
     * GL handle last passed to glUseProgram; a variant switch or relink inside the same Entity
     * changes it.
     */
    private static int usedProgram;
    private static TextureTarget source;
    private static TextureTarget white;
    private static Texture vertexBuffer;
    /**
     * Counted in vertices; prepare multiplies it by the stride to get a byte offset.
     */
    private static int firstVertex;
    private static Texture indexBuffer;
    /**
     * Counted in indices; drawIndexed doubles it because indices are unsigned shorts.
     */
    private static int firstIndex;
    /**
     * Vertex format of the last draw, kept so attributes the next format lacks get disabled.
     */
    private static int enabledSlots;

    /**
     * Example: mask 7 writes red, green and blue and leaves alpha untouched.
     */
    public static void setWriteMask(int mask) {
        if (mask != writeMask) {
            writeMask = mask;
            GLES20.glColorMask((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
        }
    }

    public static void bindFramebuffer(int id) {
        if (id != boundFramebuffer) {
            boundFramebuffer = id;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
        }
    }

    /**
     * Bits are only added here; takes effect at the next draw.
     */
    public static void enableFeature(int bits) {
        pendingState |= bits;
    }

    public static void setScissorEnabled(boolean enabled) {
        pendingState = enabled ? pendingState | 4 : pendingState & ~4;
    }

    /**
     * Turns linear texture filtering on or off for the next draws and returns the previous setting.
     */
    public static boolean setFiltering(boolean enabled) {
        boolean previous = filtering;
        filtering = enabled;
        return previous;
    }

    /**
     * An unchanged colour leaves the colour uniform clean.
     */
    public static void setColor(int argb) {
        if (argb != color) {
            color = argb;
            ShaderState.dirtyFlags |= 4;
        }
    }

    /**
     * The image the next draws read; null draws the colour alone.
     */
    public static void setSource(TextureTarget texture) {
        source = texture;
    }

    /**
     * Copies the values, so the caller may reuse t, as Drawable does with its shared transform.
     */
    public static void setTransform(Transform2D t) {
        Transform2D d = transform;
        d.m00 = t.m00;
        d.m01 = t.m01;
        d.m02 = t.m02;
        d.m10 = t.m10;
        d.m11 = t.m11;
        d.m12 = t.m12;
        ShaderState.dirtyFlags |= 2;
    }

    /**
     * ColorState holds 16.16 fixed point: scaleX 131072 becomes 2.0, and skewY fills m01 while
     * skewX fills m10.
     */
    public static void setTransform(ColorState t) {
        Transform2D d = transform;
        d.m00 = t.scaleX / 65536f;
        d.m01 = t.skewY / 65536f;
        d.m02 = t.translateX / 65536f;
        d.m10 = t.skewX / 65536f;
        d.m11 = t.scaleY / 65536f;
        d.m12 = t.translateY / 65536f;
        ShaderState.dirtyFlags |= 2;
    }

    /**
     * Moves the view by x, y in 16.16 fixed point, until restore.
     */
    public static void translate(int x, int y) {
        // Writes the translation column of ShaderState.color, makes it the view and marks
        // projection times view for upload; 655360 moves by 10.
        ShaderState.color.m03 = x / 65536f;
        ShaderState.color.m13 = y / 65536f;
        ShaderState.current = ShaderState.color;
        ShaderState.dirtyFlags |= 1;
    }

    /**
     * Returns to the identity view; the translation stored in ShaderState.color stays for the next
     * translate.
     */
    public static void restore() {
        ShaderState.current = ColorValue.IDENTITY;
        ShaderState.dirtyFlags |= 1;
    }

    public static void setProgram(Entity program) {
        currentProgram = program == null ? defaultProgram : program;
    }

    public static void bindVertexBuffer(Texture buffer, int first) {
        vertexBuffer = buffer;
        firstVertex = first;
    }

    public static void bindIndexBuffer(Texture buffer, int first) {
        indexBuffer = buffer;
        firstIndex = first;
    }

    /**
     * The clear colour is given as is, without premultiplying; >>> keeps alpha 0 to 255, so
     * 0xFF000000 clears to opaque black.
     */
    public static void clear(int argb) {
        GLES20.glClearColor((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Submits queued GL commands without waiting for them to finish.
     */
    public static void flushBatch() {
        GLES20.glFlush();
    }

    /**
     * Draws the 4-vertex strip at first of the bound vertex buffer.
     */
    public static void drawQuadAt(int first) {
        prepare();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, first, 4);
    }

    public static void drawIndexed(int count) {
        prepare();
        // The element buffer is bound on every call; firstIndex 6 starts the draw at byte 12.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.handle.id);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, firstIndex * 2);
    }

    /**
     * Order: features, program, uniforms, texture, then vertex attributes.
     */
    private static void prepare() {
        // Only bits that differ touch GL: pending 5 against applied 1 gives 4, so only the scissor
        // test is enabled.
        int changed = pendingState ^ appliedState;
        for (int i = 0; i < FEATURES.length; i++) {
            if ((changed >> i & 1) != 0) {
                if ((pendingState >> i & 1) != 0) GLES20.glEnable(FEATURES[i]);
                else GLES20.glDisable(FEATURES[i]);
            }
        }
        // Set when blending turns on: premultiplied colours blend over, and colours whose alpha
        // packColor cleared add, as 1 - 0 = 1.
        if ((changed & pendingState & 1) != 0) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        appliedState = pendingState;

        Entity p = currentProgram != null ? currentProgram : defaultProgram;
        // An Entity with no program yet takes variant 0.
        if (p.program == null) p.program = p.selectProgram(0);
        // A fresh binding makes onBind mark all the program's uniforms dirty.
        if (p != boundProgram || p.program.handle != usedProgram) {
            usedProgram = p.program.handle;
            GLES20.glUseProgram(usedProgram);
            boundProgram = p;
            p.onBind();
        }
        // Both dirty sets are cleared before applyUniforms, because it may raise ShaderState bit 1
        // again to upload the identity texture matrix at the next draw.
        int flags = p.dirtyFlags | ShaderState.dirtyFlags;
        p.dirtyFlags = 0;
        ShaderState.dirtyFlags = 0;
        if (flags != 0) p.applyUniforms(flags);

        // Without a source the 1x1 white texture is sampled, so only colour shows.
        TextureTarget t = source != null ? source : white();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.handle.id);
        // GL keeps filtering per texture object, so each texture remembers its own setting and is
        // changed only when it differs.
        if (t.filtering != filtering) {
            t.filtering = filtering;
            int filter = filtering ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        }

        Texture b = vertexBuffer;
        // The format packs eight 4-bit attribute codes, slot i in bits 4i to 4i+3.
        int format = b.format;
        int stride = Texture.strideOf(format);
        int offset = firstVertex * stride;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, b.handle.id);
        for (int slot = 0; slot < 8; slot++) {
            int code = format >> slot * 4 & 15;
            // Code 0 means no attribute; it is disabled only if the previous format used that
            // slot.
            if (code == 0) {
                if ((enabledSlots >> slot * 4 & 15) != 0) GLES20.glDisableVertexAttribArray(slot);
                continue;
            }
            // 0x8D61 is GL_HALF_FLOAT_OES
            int type = code == 8 ? 0x8D61 : code == 9 ? GLES20.GL_UNSIGNED_BYTE : GLES20.GL_FLOAT;
            GLES20.glEnableVertexAttribArray(slot);
            // Codes 1 to 7 are that many floats; codes 8 and 9 carry 4 components, and only bytes
            // are normalized, so 255 reads as 1.0.
            GLES20.glVertexAttribPointer(slot, code >= 8 ? 4 : code, type, code == 9, stride, offset);
            // Attributes sit in slot order, each starting where the previous one ended.
            offset += Texture.attributeSize(format, slot);
        }
        enabledSlots = format;
        // Bits 4 to 7 hold slot 1's code.
        if ((format & 0xF0) == 0) {
            // without vertex colours the colour attribute reads white
            GLES20.glVertexAttrib4f(1, 1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Made once and kept; formatIndex 4 is RGBA.
     */
    private static TextureTarget white() {
        if (white == null) {
            white = createTexture(1, 1, 4);
            white.bind();
            ByteBuffer pixel = ByteBuffer.allocate(4);
            // -1 sets all four bytes to 255, so the byte order does not matter.
            pixel.putInt(0, -1);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        return white;
    }

    public static Texture createBuffer(int count, int format) {
        return new Texture(count, format);
    }

    /**
     * An index buffer of two triangles for each of quads 4-vertex quads.
     */
    public static Texture createIndexBuffer(int quads) {
        // Example: 3 quads give 18 indices; the CPU-side copy is released once uploaded.
        GeometryData indices = new GeometryData();
        indices.allocate(quads * 6, 0);
        indices.setQuads(quads * 6);
        Texture buffer = createBuffer(quads * 6, 0);
        buffer.upload(indices, 0, 0, quads * 6);
        indices.release();
        return buffer;
    }

    /**
     * An empty width x height texture in glFormats[formatIndex], sampled nearest and clamped.
     */
    public static TextureTarget createTexture(int width, int height, int formatIndex) {
        int[] ids = scratchIds;
        GLES20.glGenTextures(1, ids, 0);
        TextureTarget texture = new TextureTarget(ids[0], width, height);
        texture.bind();
        int format = glFormats[formatIndex];
        // Null data allocates the storage with undefined contents.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return texture;
    }

    /**
     * A colour texture to render into. GLES 2 textures take no samples: the count only keys the
     * target in RenderContext's pool.
     */
    public static TextureTarget createRenderTexture(int width, int height, int samples) {
        return createTexture(width, height, 4);
    }
}
