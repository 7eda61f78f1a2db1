/*
 * Reads a byte range of an Android asset, decodes it with BitmapFactory and uploads the pixels
 * into a GL texture wrapped in an Actor. loadFromAsset must succeed before toTexture, which
 * recycles the bitmap and drops the buffer, so each decode serves one upload. nativeInit sets the
 * shared decode options; until it runs, decoding passes null options and BitmapFactory uses its
 * defaults.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decoding fills data, width, height and components. toTexture then uploads them. Images are
 * decoded by BitmapFactory into premultiplied RGBA bytes.
 */
final class ImageLoader {
    private static BitmapFactory.Options options;
    private Bitmap bitmap;
    /**
     * Maps a component count to a GL format index; decoding always sets 4.
     */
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

        int ci = channelIndex[components];
        int format = GameRegistry.glFormats[ci];
        TextureTarget target = GameRegistry.createTexture(width, height, ci);
        target.bind();
        // Fills the whole texture allocated by createTexture from the RGBA bytes.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, format, GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Leaves no 2D texture bound and texture unit 0 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        releaseData(this.data);
        this.data = null;

        Actor t = new Actor();
        t.update(0, 0, width, height, target);
        return t;
    }

    private void releaseData(ByteBuffer data) {
        // The pixels were already copied into data, so the bitmap is no longer needed.
        bitmap.recycle();
        bitmap = null;
    }

    public final boolean loadFromAsset(AssetFile asset) {
        AssetPack pack = asset.pack;
        long nativeHandle = pack == null ? 0L : pack.nativeHandle;
        int error = decodeAsset(nativeHandle, asset.folder, asset.basename, asset.suffix, asset.offset, asset.length);
        return error == 0;
    }

    private int decodeAsset(long nativeHandle, String folder, String basename, String suffix, int offset, int length) {
        byte[] bytes = new byte[length];
        // An empty folder means the asset sits at the top level, named basename plus suffix.
        try (InputStream in = Platform.context.getAssets().open(folder.isEmpty() ? basename + suffix : folder + '/' + basename + suffix)) {
            in.skip(offset);
            for (int n = 0, read; n < length; n += read) {
                // A stream that ends before length bytes counts as failure, like an IOException.
                if ((read = in.read(bytes, n, length - n)) < 0) return 1;
            }
        } catch (IOException e) {
            return 1;
        }
        return decodeBuffer(bytes, 0, length);
    }

    private int decodeBuffer(byte[] bytes, int offset, int length) {
        Bitmap image = BitmapFactory.decodeByteArray(bytes, offset, length, options);
        if (image == null) return 1;
        bitmap = image;
        width = image.getWidth();
        height = image.getHeight();
        components = 4;
        data = ByteBuffer.allocate(width * height * 4);
        // ARGB_8888 pixels are copied as R, G, B, A bytes; rewind puts the position back at 0 for
        // the upload.
        image.copyPixelsToBuffer(data);
        data.rewind();
        return 0;
    }

    public static void nativeInit() {
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Without density scaling the bitmap keeps its stored pixel size.
        options.inScaled = false;
    }

    public ImageLoader() {}
}
