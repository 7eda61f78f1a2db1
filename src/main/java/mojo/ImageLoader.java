package mojo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Native decoding fills data, width, height and components. toTexture then uploads them.
 */
final class ImageLoader {
    public static final int[] channelIndex = {0, 1, 2, 3, 4};
    public ByteBuffer data;
    public int width;
    public int height;
    public int components;

    public final Actor toTexture() {
        int width = this.width;
        int height = this.height;
        int components = this.components;
        ByteBuffer data = this.data;

        // components must be 0 to 4, otherwise the lookup throws.
        int ci = channelIndex[components];
        int format = GameRegistry.glFormats[ci];
        TextureTarget target = GameRegistry.createTexture(width, height, ci);
        target.bind();
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, format, GLES20.GL_UNSIGNED_BYTE, data);
        // This unbinds the texture and resets the active unit to TEXTURE0 after the upload.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // The pixels are released and data is cleared. Each decode therefore supports exactly one
        // toTexture call.
        releaseData(this.data);
        this.data = null;

        Actor t = new Actor();
        t.update(0, 0, width, height, target);
        return t;
    }

    private native void releaseData(ByteBuffer data);

    public final boolean loadFromAsset(AssetFile asset) {
        AssetPack pack = asset.pack;
        long nativeHandle = pack == null ? 0L : pack.nativeHandle;
        int error = decodeAsset(nativeHandle, asset.folder, asset.basename, asset.suffix, asset.offset, asset.length);
        // Any nonzero native code counts as failure.
        return error == 0;
    }

    private native int decodeAsset(long nativeHandle, String folder, String basename, String suffix, int offset, int length);

    private native int decodeBuffer(byte[] bytes, int offset, int length);

    public static native void nativeInit();

    public ImageLoader() {}
}
