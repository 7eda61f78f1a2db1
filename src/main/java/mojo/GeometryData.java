package mojo;

import dalvik.annotation.optimization.FastNative;

import game.assets.GlTextLayer;
import game.render.BoundingBox;
import game.render.Transform2D;

import java.nio.ByteBuffer;

/**
 * Vertex data lives in a native block at handle, of vertexCount * stride bytes. offsets holds the
 * byte offset of each of the 8 attribute slots within one vertex.
 */
public final class GeometryData {

    /**
     * This is shared by every instance and overwritten by each getBounds call.
     */
    public static final float[] boundsScratch = new float[4];
    public long handle;
    public int[] offsets;
    public int vertexCount;
    public int stride;

    public final void allocate(int count, int format) {
        vertexCount = count;
        stride = Texture.strideOf(format);
        int[] vp = new int[8];
        int offset = 0;
        // Attribute offsets are the running sum of the attribute sizes
        for (int slot = 0; slot < 8; slot++) {
            vp[slot] = offset;
            offset += Texture.attributeSize(format, slot);
        }
        offsets = vp;
        // The native block size is in bytes, so count * stride must fit in an int.
        handle = Alloc(count * stride);
    }

    @FastNative
    private static native long Alloc(int byteSize);

    /**
     * vertexCount doubles as the allocated flag, so a second call does nothing. A buffer allocated
     * with count 0 is never passed to Release.
     */
    public final void release() {
        if (vertexCount != 0) {
            Release(handle);
            vertexCount = 0;
            handle = 0L;
        }
    }

    @FastNative
    private static native void Release(long pointer);

    /**
     * stride and offsets are kept, so the vertex format cannot change here. The handle is replaced
     * by whatever Realloc returns.
     */
    public final void resize(int count) {
        vertexCount = count;
        handle = Realloc(handle, count * stride);
    }

    @FastNative
    private static native long Realloc(long pointer, int byteSize);

    public final void setVertex(float x, float y, int index) {
        VertexP(handle, index, x, y);
    }

    @FastNative
    private static native void VertexP(long pointer, int index, float x, float y);

    @FastNative
    private static native void VertexPC(long pointer, int index, float x, float y, int color);

    @FastNative
    private static native void VertexPT(long pointer, int index, float x, float y, float u, float v);

    public final void setVertexColor(int slot, float u, float v, float scale, float alpha) {
        // The colour is always opaque white, 0xffffffff.
        VertexPCT(handle, slot, u, v, scale, alpha, 0xffffffff);
    }

    @FastNative
    private static native void VertexPCT(long pointer, int index, float x, float y, float u, float v, int color);

    public final void setColor(int slot, int attribute, int color) {
        // This is a byte offset. For example, stride 20, slot 3 and an attribute offset of 8 give
        // 68. attribute must be 0 to 7.
        int offset = slot * stride + offsets[attribute];
        Color(handle, offset, color);
    }

    @FastNative
    private static native void Color(long pointer, int offset, int color);

    public final void setVec4Halves(int slot, int attribute, float x, float y, float z, float w) {
        int offset = slot * stride + offsets[attribute];
        Vec4h(handle, offset, x, y, z, w);
    }

    @FastNative
    private static native void Vec4h(long pointer, int offset, float x, float y, float z, float w);

    public final void setIndex(int offset, int a, int b, int c) {
        // This packs a into bits 0–15, b into bits 16–31 and c from bit 32. For example, 1, 2, 3
        // give 0x0000000300020001. The int shift of b is sign-extended when widened, so a must
        // stay within 0xFFFF and b within 0x7FFF.
        long indices = (b << 16 | a) | ((long) c << 32);
        Index(handle, offset, indices, 3);
    }

    @FastNative
    private static native void Index(long pointer, int offset, long indices, int count);

    @FastNative
    public static native ByteBuffer Buffer(long pointer, int byteSize);


    public static native void RegisterNatives();

    public final void setVec4(int slot, float x, float y, float z, float w) {
        // This always writes attribute slot 0.
        int offset = slot * stride + offsets[0];
        Vec4(handle, offset, x, y, z, w);
    }

    @FastNative
    private static native void Vec4(long pointer, int offset, float x, float y, float z, float w);

    public final void setFan(int mode) {
        Fan(handle, 0, mode);
    }

    @FastNative
    private static native void Fan(long pointer, int unused, int mode);

    public final void setQuads(int mode) {
        Quads(handle, 0, mode);
    }

    @FastNative
    private static native void Quads(long pointer, int unused, int mode);

    public final void translate(float dx, float dy, int mode) {
        Translate(handle, 0, stride, mode, dx, dy);
    }

    @FastNative
    private static native void Translate(long pointer, int from, int to, int mode, float dx, float dy);

    @FastNative
    private static native void Copy(long dstHandle, int dstOffset, long srcHandle, int srcOffset, int byteCount);

    public final void setQuadTextured(int slot, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, int color) {
        QuadPCTxRT(handle, slot, x0, y0, u0, v0, x1, y1, u1, v1, x2, y2, u2, v2, color);
    }

    @FastNative
    private static native void QuadPCTxRT(long pointer, int index, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, int color);

    public final void setQuad(int slot, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color) {
        QuadPCT(handle, slot, x0, y0, u0, v0, x1, y1, u1, v1, color);
    }

    @FastNative
    private static native void QuadPCT(long pointer, int index, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color);

    @FastNative
    private static native void QuadP(long pointer, int index, float x0, float y0, float x1, float y1);

    @FastNative
    private static native void QuadPC(long pointer, int index, float x0, float y0, float x1, float y1, int color);

    @FastNative
    private static native void QuadPCTxSAT(long pointer, int index, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float p10, float p11, float p12, float p13, float p14, int color);

    @FastNative
    private static native void QuadPCTxSRT(long pointer, int index, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float p10, float p11, float p12, float p13, float p14, float p15, int color);

    @FastNative
    private static native void QuadPTxRT(long pointer, int index, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float p10, float p11, float p12, float p13);

    @FastNative
    private static native int Compare(long pointer, int first, int second, int count);

    @FastNative
    private static native void Vec2(long pointer, int offset, float x, float y);

    @FastNative
    private static native void Vec2h(long pointer, int offset, float x, float y);

    @FastNative
    private static native void Vec3(long pointer, int offset, float x, float y, float z);

    @FastNative
    private static native void Vec3h(long pointer, int offset, float x, float y, float z);

    @FastNative
    private static native void Bounds(long pointer, int offset, int stride, int count, float[] out);

    /**
     * Nothing is returned. The result is left in GlTextLayer.scratchRect, which callers read
     * afterwards. The native order is left, top, right, bottom.
     */
    public final void getBounds(int count) {
        BoundingBox r = GlTextLayer.scratchRect;
        Bounds(handle, 0, stride, count, boundsScratch);
        r.left = boundsScratch[0];
        r.top = boundsScratch[1];
        r.right = boundsScratch[2];
        r.bottom = boundsScratch[3];
    }

    public final void setQuadMatrix(int slot, Transform2D m, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color) {
        // The matrix goes out in m00, m01, m10, m11, m20, m21 order.
        QuadPCTxM(handle, slot, m.m00, m.m01, m.m10, m.m11, m.m20, m.m21, x0, y0, u0, v0, x1, y1, u1, v1, color);
    }

    @FastNative
    private static native void QuadPCTxM(long pointer, int index, float m0, float m1, float m2, float m3, float m4, float m5, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color);

    public final void setQuadUnit(float a, float b, int slot) {
        // This writes a quad from (0,0) to (1,1) with u from 0 to 1 and v from a to b.
        QuadPT(handle, slot, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, a, 1.0f, b);
    }

    @FastNative
    private static native void QuadPT(long pointer, int index, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1);
}
