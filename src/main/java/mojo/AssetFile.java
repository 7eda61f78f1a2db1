package mojo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * One asset: length bytes from offset in the file folder/basename+suffix, read through the
 * AssetManager of its pack. Assets gives whole files, so offset is 0 and length the file size.
 */
public class AssetFile {
    public AssetPack pack;
    public String folder;
    public String basename;
    public String suffix;
    public int offset;
    public int length;

    /**
     * Reads one entry of a pack catalogue: path is the file's path in the pack, then offset and
     * length as ints. Subclasses read their own fields after these.
     */
    public void readMetadata(BitStreamReader bitStreamReader, String path) {
        setPath(path);
        this.offset = bitStreamReader.readInt();
        this.length = bitStreamReader.readInt();
    }

    // "res/4099" gives folder "res", basename "4099" and suffix ""; "res/1056.png" the suffix ".png"
    final void setPath(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.indexOf('.', slash + 1);
        if (dot < 0) {
            dot = path.length();
        }
        this.folder = path.substring(0, Math.max(slash, 0));
        this.basename = path.substring(slash + 1, dot);
        this.suffix = path.substring(dot);
    }

    public final String path() {
        return this.folder.isEmpty() ? this.basename + this.suffix : this.folder + '/' + this.basename + this.suffix;
    }

    /**
     * The stream over the asset's bytes, already past offset.
     */
    public final InputStream open() throws IOException {
        InputStream in = this.pack.manager.open(path());
        for (long left = this.offset; left > 0; ) {
            long n = in.skip(left);
            if (n <= 0) {
                throw new IOException("short asset " + path());
            }
            left -= n;
        }
        return in;
    }

    /**
     * All length bytes of the asset.
     */
    public final byte[] readBytes() {
        byte[] bytes = new byte[this.length];
        try (InputStream in = open()) {
            for (int n = 0, r; n < bytes.length; n += r) {
                r = in.read(bytes, n, bytes.length - n);
                if (r < 0) {
                    throw new IOException("short asset " + path());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes;
    }
}
