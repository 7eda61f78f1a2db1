package mojo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * A GL buffer of vertices, or of 16-bit indices when the format is 0. A format packs one 4-bit
 * code per attribute slot, slot 0 lowest: 1 to 4 floats, 8 four half floats, 9 four unsigned bytes
 * (a colour). 8338 is position, colour and texture coordinates in slots 0, 1 and 3.
 */
public final class Texture {
    public final GLHandle handle;
    public final int capacity;
    public final int format;
    public int size;

    public Texture(int capacity, int format) {
        this.capacity = capacity;
        this.format = format;
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        handle = new GLHandle(GLHandle.BUFFER, ids[0], this);
        int target = target();
        GLES20.glBindBuffer(target, ids[0]);
        GLES20.glBufferData(target, capacity * strideOf(format), null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }

    public final int target() {
        return format == 0 ? GLES20.GL_ELEMENT_ARRAY_BUFFER : GLES20.GL_ARRAY_BUFFER;
    }

    public static int strideOf(int format) {
        if (format == 0) return 2;
        int stride = 0;
        for (int slot = 0; slot < 8; slot++) {
            stride += attributeSize(format, slot);
        }
        return stride;
    }

    public static int attributeSize(int format, int slot) {
        int code = format >> slot * 4 & 15;
        // 8 is four half floats, 9 four bytes, below 8 that many floats
        return code == 8 ? 8 : code == 9 ? 4 : code * 4;
    }

    /**
     * Copies count vertices of data, from vertex first on, into this buffer at vertex at.
     */
    public final void upload(GeometryData data, int first, int at, int count) {
        int stride = strideOf(format);
        ByteBuffer bytes = GeometryData.Buffer(data.handle, (first + count) * stride);
        bytes.position(first * stride);
        int target = target();
        GLES20.glBindBuffer(target, handle.id);
        GLES20.glBufferSubData(target, at * stride, count * stride, bytes);
        GLES20.glBindBuffer(target, 0);
        size = Math.max(size, at + count);
    }
}
