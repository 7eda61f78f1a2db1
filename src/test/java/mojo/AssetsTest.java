/*
 * Opens a shipped asset by numeric id or by folder path through the Android asset manager. The
 * result is split into folder, base name and suffix, and read whole into a BitStreamReader whose
 * bytes match the file on disk. Platform.context must be set before the first open, and an unknown
 * path gives null.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    @Test
    public void opensAnAssetByIdOrNameThroughTheAssetManager() throws Exception {
        Platform.context = RuntimeEnvironment.getApplication();
        byte[] onDisk = Files.readAllBytes(Paths.get("src/main/assets/res/4100"));

        AssetFile byId = Assets.openAsset(4100);
        assertEquals("res", byId.folder);
        assertEquals("4100", byId.basename);
        assertEquals("", byId.suffix);
        // length is the asset's byte count, equal to the size of the same file read straight from
        // the source tree.
        assertEquals(onDisk.length, byId.length);
        BitStreamReader reader = Platform.openReader(byId);
        assertArrayEquals(onDisk, reader.data);

        assertEquals(onDisk.length, Assets.openAsset("res/4100").length);
        // an id finds its file whatever the suffix, which tells the decoder the format
        assertEquals(".wav", Assets.openAsset(3072).suffix);
        // A missing asset yields null rather than an exception.
        assertNull(Assets.openAsset("res/no_such_asset"));
    }
}
