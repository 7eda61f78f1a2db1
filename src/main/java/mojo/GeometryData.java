/*
 * Emulates native vertex and index memory with heap byte buffers in native byte order, held in one
 * static map under increasing long handles that every instance shares. allocate fixes the stride
 * and per-slot attribute offsets and takes a handle; each public writer turns a slot and attribute
 * into a byte position and passes the handle to a static writer that looks the block up again on
 * every call. resize moves the contents to a new handle and drops the old one, and release removes
 * the block, so any copy of an old handle no longer resolves.
 */
package mojo;

import android.util.Half;

import dalvik.annotation.optimization.FastNative;

import game.assets.GlTextLayer;
import game.render.BoundingBox;
import game.render.Transform2D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Vertex data lives in a block at handle, of vertexCount * stride bytes. offsets holds the
 * byte offset of each of the 8 attribute slots within one vertex. The blocks are Java arrays in
 * blocks; the writers named after a layout (P position, C colour, T texture coordinates) know its
 * stride: P 8, PT 16, PCT 20 bytes. Colours are stored as R, G, B, A bytes.
 */
public final class GeometryData {
    /**
     * Access goes only through the synchronized static methods, which lock the class. Handles
     * start at 1, so 0, which release stores, never names a block.
     */
    private static final HashMap<Long, ByteBuffer> blocks = new HashMap<>();
    private static long lastHandle;

    /**
     * One array for all instances, overwritten by each getBounds call with min x, min y, max x,
     * max y.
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
            // With slot sizes 8, 4, 8 and then zeros, the offsets are 0, 8, 12, 20, 20, 20, 20,
            // 20.
            offset += Texture.attributeSize(format, slot);
        }
        offsets = vp;
        handle = Alloc(count * stride);
    }

    private static synchronized long Alloc(int byteSize) {
        // A heap buffer keeps a backing array, which Realloc copies through array(); native order
        // makes multi-byte values follow the platform layout.
        blocks.put(++lastHandle, ByteBuffer.allocate(byteSize).order(ByteOrder.nativeOrder()));
        return lastHandle;
    }

    private static synchronized ByteBuffer block(long pointer) {
        // Returns null for a released or unknown handle, so the writers then throw
        // NullPointerException.
        return blocks.get(pointer);
    }

    public final void release() {
        // A second call finds vertexCount 0 and does nothing.
        if (vertexCount != 0) {
            Release(handle);
            vertexCount = 0;
            handle = 0L;
        }
    }

    private static synchronized void Release(long pointer) {
        blocks.remove(pointer);
    }

    public final void resize(int count) {
        // Keeps the stride from allocate; the handle changes, and growing leaves the new tail
        // zeroed.
        vertexCount = count;
        handle = Realloc(handle, count * stride);
    }

    private static long Realloc(long pointer, int byteSize) {
        ByteBuffer old = block(pointer);
        long handle = Alloc(byteSize);
        // Copies only the bytes both blocks hold, so shrinking truncates; the old block is removed
        // only after this copy.
        System.arraycopy(old.array(), 0, block(handle).array(), 0, Math.min(old.capacity(), byteSize));
        Release(pointer);
        return handle;
    }

    public final void setVertex(float x, float y, int index) {
        // Always writes at index * 8, the position-only layout, whatever stride holds.
        VertexP(handle, index, x, y);
    }

    private static void VertexP(long pointer, int index, float x, float y) {
        block(pointer).putFloat(index * 8, x).putFloat(index * 8 + 4, y);
    }

    @FastNative
    private static native void VertexPC(long pointer, int index, float x, float y, int color);

    @FastNative
    private static native void VertexPT(long pointer, int index, float x, float y, float u, float v);

    public final void setVertexColor(int slot, float u, float v, float scale, float alpha) {
        // Arguments pass by position: (u, v) become the position and (scale, alpha) the texture
        // coordinates, with every colour byte 0xFF.
        VertexPCT(handle, slot, u, v, scale, alpha, 0xffffffff);
    }

    private static void VertexPCT(long pointer, int index, float x, float y, float u, float v, int color) {
        ByteBuffer b = block(pointer);
        // In the 20-byte layout the position takes bytes 0 to 7, the colour 8 to 11 and the
        // texture coordinates 12 to 19.
        int at = index * 20;
        b.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 12, u).putFloat(at + 16, v);
        putColor(b, at + 8, color);
    }

    private static void putColor(ByteBuffer b, int at, int argb) {
        // Moves alpha from the top byte to the end: 0x80FF2010 is stored as bytes 0xFF, 0x20,
        // 0x10, 0x80.
        b.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8)).put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
    }

    public final void setColor(int slot, int attribute, int color) {
        // Byte position of one attribute of one vertex: slot 3 with stride 20 and attribute offset
        // 8 gives 68.
        int offset = slot * stride + offsets[attribute];
        Color(handle, offset, color);
    }

    private static void Color(long pointer, int offset, int color) {
        putColor(block(pointer), offset, color);
    }

    public final void setVec4Halves(int slot, int attribute, float x, float y, float z, float w) {
        int offset = slot * stride + offsets[attribute];
        Vec4h(handle, offset, x, y, z, w);
    }

    private static void Vec4h(long pointer, int offset, float x, float y, float z, float w) {
        // Each component becomes a 16-bit half float, so the four take 8 bytes and lose precision.
        block(pointer).putShort(offset, Half.toHalf(x)).putShort(offset + 2, Half.toHalf(y))
                .putShort(offset + 4, Half.toHalf(z)).putShort(offset + 6, Half.toHalf(w));
    }

    public final void setIndex(int offset, int a, int b, int c) {
        // Packs a into bits 0 to 15, b into 16 to 31 and c into 32 to 47; Index writes the low 16
        // bits of each as a short.
        long indices = (b << 16 | a) | ((long) c << 32);
        Index(handle, offset, indices, 3);
    }

    private static void Index(long pointer, int offset, long indices, int count) {
        ByteBuffer b = block(pointer);
        for (int i = 0; i < count; i++) {
            // offset counts indices, not bytes: offset 6 writes bytes 12 to 17 of this object's
            // block.
            b.putShort((offset + i) * 2, (short) (indices >> i * 16));
        }
    }

    public static ByteBuffer Buffer(long pointer, int byteSize) {
        // duplicate shares the contents but starts in big-endian order, so native order is set
        // again; its position and limit move apart from the stored buffer. A byteSize beyond
        // capacity makes limit throw IllegalArgumentException.
        ByteBuffer b = block(pointer).duplicate().order(ByteOrder.nativeOrder());
        b.limit(byteSize);
        return b;
    }


    public static native void RegisterNatives();

    public final void setVec4(int slot, float x, float y, float z, float w) {
        // Always writes to attribute slot 0, as four 32-bit floats.
        int offset = slot * stride + offsets[0];
        Vec4(handle, offset, x, y, z, w);
    }

    private static void Vec4(long pointer, int offset, float x, float y, float z, float w) {
        block(pointer).putFloat(offset, x).putFloat(offset + 4, y).putFloat(offset + 8, z).putFloat(offset + 12, w);
    }

    public final void setFan(int mode) {
        // mode is the number of indices, written from byte 0 of the block.
        Fan(handle, 0, mode);
    }

    /**
     * mode indices of a triangle fan around vertex 0: 0, 1, 2, then 0, 2, 3 and so on.
     */
    private static void Fan(long pointer, int unused, int mode) {
        ByteBuffer b = block(pointer);
        for (int i = 0; i < mode; i++) {
            // i / 3 + i % 3 walks the rim: indices 6, 7, 8 give 0, 3, 4.
            b.putShort(i * 2, (short) (i % 3 == 0 ? 0 : i / 3 + i % 3));
        }
    }

    public final void setQuads(int mode) {
        Quads(handle, 0, mode);
    }

    /**
     * mode indices, six for each 4-vertex quad: 0, 1, 2 and 2, 1, 3.
     */
    private static void Quads(long pointer, int unused, int mode) {
        ByteBuffer b = block(pointer);
        for (int i = 0; i < mode; i++) {
            // Each group of six indices moves on by four vertices: indices 6 to 11 give 4, 5, 6,
            // 6, 5, 7.
            b.putShort(i * 2, (short) (i / 6 * 4 + QUAD_ORDER[i % 6]));
        }
    }

    /**
     * Matches the corner order of the quad writers: (x0, y0), (x1, y0), (x0, y1), (x1, y1).
     */
    private static final int[] QUAD_ORDER = {0, 1, 2, 2, 1, 3};

    public final void translate(float dx, float dy, int mode) {
        // Steps through the first mode vertices by the stride and moves the two floats at the
        // start of each, not at offsets[0].
        Translate(handle, 0, stride, mode, dx, dy);
    }

    /**
     * Moves the positions of mode vertices, from vertex from on, to bytes apart.
     */
    private static void Translate(long pointer, int from, int to, int mode, float dx, float dy) {
        ByteBuffer b = block(pointer);
        // With stride 20 and mode 3 the positions at bytes 0, 20 and 40 move.
        for (int at = from * to, end = (from + mode) * to; at < end; at += to) {
            b.putFloat(at, b.getFloat(at) + dx).putFloat(at + 4, b.getFloat(at + 4) + dy);
        }
    }

    @FastNative
    private static native void Copy(long dstHandle, int dstOffset, long srcHandle, int srcOffset, int byteCount);

    public final void setQuadTextured(int slot, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, int color) {
        // Arguments pass by position: (x0, y0) is the translation, (u0, v0) the direction, (x1,
        // y1) and (u1, v1) the corners, and (x2, y2) and (u2, v2) the texture coordinates.
        QuadPCTxRT(handle, slot, x0, y0, u0, v0, x1, y1, u1, v1, x2, y2, u2, v2, color);
    }

    /**
     * The quad (x0, y0) to (x1, y1), turned by the direction (cos, sin) and moved to (tx, ty).
     */
    private static void QuadPCTxRT(long pointer, int index, float tx, float ty, float cos, float sin, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
        // A rotation matrix: direction (0, 1) maps corner (1, 0) to (tx, ty + 1).
        QuadPCTxM(pointer, index, cos, -sin, sin, cos, tx, ty, x0, y0, u0, v0, x1, y1, u1, v1, color);
    }

    public final void setQuad(int slot, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color) {
        // By position, (x0, y0) and (u0, v0) become the corners and (x1, y1) and (u1, v1) the
        // texture coordinates.
        QuadPCT(handle, slot, x0, y0, u0, v0, x1, y1, u1, v1, color);
    }

    /**
     * Vertices (x0, y0), (x1, y0), (x0, y1), (x1, y1), ready for a 4-vertex strip.
     */
    private static void QuadPCT(long pointer, int index, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
        // Identity matrix with no translation, so the corners are written as given.
        QuadPCTxM(pointer, index, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, x0, y0, x1, y1, u0, v0, u1, v1, color);
    }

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

    private static void Bounds(long pointer, int offset, int stride, int count, float[] out) {
        ByteBuffer b = block(pointer);
        // Starting from the extremes lets the first vertex set all four values; with count 0 the
        // mins stay Float.MAX_VALUE and the maxes -Float.MAX_VALUE.
        out[0] = out[1] = Float.MAX_VALUE;
        out[2] = out[3] = -Float.MAX_VALUE;
        for (int i = 0, at = offset; i < count; i++, at += stride) {
            // Reads the first two floats of each vertex, from offset on.
            float x = b.getFloat(at), y = b.getFloat(at + 4);
            out[0] = Math.min(out[0], x);
            out[1] = Math.min(out[1], y);
            out[2] = Math.max(out[2], x);
            out[3] = Math.max(out[3], y);
        }
    }

    public final void getBounds(int count) {
        // Results go only to the shared GlTextLayer.scratchRect and boundsScratch, taken from the
        // first count vertices.
        BoundingBox r = GlTextLayer.scratchRect;
        Bounds(handle, 0, stride, count, boundsScratch);
        r.left = boundsScratch[0];
        r.top = boundsScratch[1];
        r.right = boundsScratch[2];
        r.bottom = boundsScratch[3];
    }

    /**
     * By position, (u0, v0) is the second corner and (x1, y1) the first texture coordinate.
     */
    public final void setQuadMatrix(int slot, Transform2D m, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color) {
        // The matrix goes out in m00, m01, m10, m11, m02, m12 order.
        QuadPCTxM(handle, slot, m.m00, m.m01, m.m10, m.m11, m.m02, m.m12, x0, y0, u0, v0, x1, y1, u1, v1, color);
    }

    /**
     * The quad (x0, y0) to (x1, y1) under x' = m0 x + m1 y + m4, y' = m2 x + m3 y + m5.
     */
    private static void QuadPCTxM(long pointer, int index, float m0, float m1, float m2, float m3, float m4, float m5, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
        ByteBuffer b = block(pointer);
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner picks x and u, bit 1 picks y and v, filling four consecutive 20-byte
            // vertices from index on.
            float x = (corner & 1) == 0 ? x0 : x1;
            float y = (corner & 2) == 0 ? y0 : y1;
            int at = (index + corner) * 20;
            // With identity terms, m4 = 10 and m5 = 5, corner 3 at (2, 3) lands at (12, 8).
            b.putFloat(at, m0 * x + m1 * y + m4).putFloat(at + 4, m2 * x + m3 * y + m5);
            putColor(b, at + 8, color);
            b.putFloat(at + 12, (corner & 1) == 0 ? u0 : u1).putFloat(at + 16, (corner & 2) == 0 ? v0 : v1);
        }
    }

    public final void setQuadUnit(float a, float b, int slot) {
        // A unit square with u from 0 to 1 and v from a to b, in the 16-byte position and texture
        // layout.
        QuadPT(handle, slot, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, a, 1.0f, b);
    }

    private static void QuadPT(long pointer, int index, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
        ByteBuffer b = block(pointer);
        for (int corner = 0; corner < 4; corner++) {
            int at = (index + corner) * 16;
            b.putFloat(at, (corner & 1) == 0 ? x0 : x1).putFloat(at + 4, (corner & 2) == 0 ? y0 : y1);
            b.putFloat(at + 8, (corner & 1) == 0 ? u0 : u1).putFloat(at + 12, (corner & 2) == 0 ? v0 : v1);
        }
    }
}
