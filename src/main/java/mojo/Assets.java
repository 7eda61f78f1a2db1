package mojo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Opens the app's assets/ files: a name such as "res/shaders" is that path, an id such as 4099
 * is "res/4099" with whatever suffix the file has ("res/1056.png", "res/3100.wav").
 */
public final class Assets {
    public static final HashMap<String, AssetPack> packs = new HashMap<>();

    /**
     * The whole file at path, or null when there is none.
     */
    public static AssetFile openAsset(String path) {
        int slash = path.lastIndexOf('/');
        String folder = path.substring(0, Math.max(slash, 0));
        try {
            AssetPack pack = packs.get(folder);
            if (pack == null) {
                packs.put(folder, pack = new AssetPack(Platform.context.getAssets(), folder));
            }
            String name = pack.find(path.substring(slash + 1));
            if (name == null) {
                return null;
            }
            AssetFile file = new AssetFile();
            file.pack = pack;
            file.setPath(folder.isEmpty() ? name : folder + '/' + name);
            // An asset stream tells how many bytes are left, compressed or not.
            try (InputStream in = file.open()) {
                file.length = in.available();
            }
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static AssetFile openAsset(int id) {
        return openAsset("res/" + id);
    }

    /**
     * Decodes image id into a new texture, which the caller disposes.
     */
    public static Actor load(int id) {
        ImageLoader loader = Platform.imageLoader;
        loader.loadFromAsset(openAsset(id));
        return loader.toTexture();
    }
}
