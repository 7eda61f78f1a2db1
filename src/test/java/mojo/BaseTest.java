/*
 * Checks Base.NLS: with no map each text comes back unchanged, and with a map keyed by
 * AppUtil.hashString a text found there is replaced, while a missing one keeps its wording, also
 * element by element in an array.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.util.AppUtil;
import app.util2.LongObjectMap;
import org.junit.Test;

public class BaseTest {

    @Test
    public void textsAreTranslatedWhereTheMapHasThem() {
        AppUtil.primaryHelper = null;
        assertEquals("Play", Base.NLS("Play"));
        AppUtil.primaryHelper = new LongObjectMap(4);
        AppUtil.primaryHelper.put(AppUtil.hashString("Play"), "Jouer");
        assertEquals("Jouer", Base.NLS("Play"));
        assertArrayEquals(new String[] {"Jouer", "Quit"}, Base.NLS(new String[] {"Play", "Quit"}));
        // The map is static, so it is cleared to leave later tests untranslated.
        AppUtil.primaryHelper = null;
    }
}
