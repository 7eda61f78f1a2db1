package mojo;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * One folder of the app's assets/, listed once. nativeHandle stays 0: the files are read through
 * the AssetManager, not a native pack.
 */
public final class AssetPack {
    public long nativeHandle;
    public final AssetManager manager;
    public final String folder;
    public final String[] names;

    public AssetPack(AssetManager manager, String folder) throws IOException {
        this.manager = manager;
        this.folder = folder;
        String[] names = manager.list(folder);
        this.names = names == null ? new String[0] : names;
    }

    /**
     * The file named basename, or basename plus a suffix such as ".png"; null when there is none.
     */
    public String find(String basename) {
        for (String name : this.names) {
            if (name.startsWith(basename) && (name.length() == basename.length() || name.charAt(basename.length()) == '.')) {
                return name;
            }
        }
        return null;
    }
}
