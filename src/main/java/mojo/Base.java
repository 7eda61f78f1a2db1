package mojo;

import app.util.AppUtil;
import app.util2.LongObjectMap;

/**
 * Root of the engine's objects. NLS looks a text up in the translation map that
 * app.menu.TextTable.load fills (AppUtil.primaryHelper, keyed by AppUtil.hashString).
 */
public class Base {

    public static String NLS(String text) {
        LongObjectMap map = AppUtil.primaryHelper;
        if (map == null || text == null) {
            return text;
        }
        int slot = map.findSlot(AppUtil.hashString(text));
        return slot >= 0 ? (String) map.values[slot] : text;
    }

    public static String[] NLS(String[] texts) {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = NLS(texts[i]);
        }
        return texts;
    }

    /**
     * Order of two items for AppUtil.sort; by default their natural order.
     */
    @SuppressWarnings("unchecked")
    public int compare(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }

    /**
     * The work GameLoop.invokeLater runs at the next PRE stage.
     */
    public void run() {
    }

    public void dispose() {
    }
}
