/*
 * Loads the string table with Robolectric's application as context and checks lookups by group and
 * index. It then checks that a translation map in AppUtil.primaryHelper, keyed by
 * AppUtil.hashString of the source text, replaces a string, and that the replacement stays after
 * the map is removed.
 */
package app.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.util.AppUtil;
import app.util2.LongObjectMap;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextTableTest {

    @Test
    public void loadsTheStringGroupsAndTranslatesEachStringOnce() {
        Platform.context = RuntimeEnvironment.getApplication();
        AppUtil.logTag = "en";
        AppUtil.primaryHelper = null;
        TextTable.load();
        // no res/nls_en, so no translation map
        assertNull(AppUtil.primaryHelper);
        assertEquals("SIGN IN", TextTable.getString(14, 0));
        assertArrayEquals(new String[] {"This needs premium access.", "Get premium access now?"},
                TextTable.getStrings(8));
        assertEquals(0, TextTable.getStrings(0).length);

        // A small map set by hand serves as the translation map; string 0 of group 13 is found
        // through the hash of its text, Are you sure?.
        LongObjectMap map = AppUtil.primaryHelper = new LongObjectMap(4);
        map.put(AppUtil.hashString("Are you sure?"), "Sicher?");
        assertEquals("Sicher?", TextTable.getString(13, 0));
        // the translated string is kept once looked up
        AppUtil.primaryHelper = null;
        assertEquals("Sicher?", TextTable.getString(13, 0));
        // Group 14 was never looked up while the map was set, so it stays untranslated.
        assertEquals("SIGN IN", TextTable.getString(14, 0));
    }
}
