/*
 * Reads a count-prefixed list of glyph tables and sets activeTable to the first one whose names
 * include AppUtil.logTag; a table with no names ends the search as the fallback, so tables after
 * it are never matched.
 */
package game.assets;

import app.util.AppUtil;
import mojo.BitStreamReader;
import mojo.Datum;

public final class LayoutIndex extends Datum {
  public GlyphTable[] tables;

  /**
   * The table declared for the current language.
   */
  public static GlyphTable activeTable;

  public static TextLayout findLayout(int size) {
    GlyphTable at = activeTable;

    if (at == null) return null;

    for (int i = 0, s = at.codes.length; i < s; i++) {
      // The first entry whose size equals the request wins, and its code indexes
      // TextLayout.layouts; null means no active table or no match.
      if (at.sizes[i] == size) return TextLayout.layouts[(int) at.codes[i]];
    }

    return null;
  }

  @Override
  public final void readDatum(BitStreamReader reader) {
    int ln = reader.readShort();
    tables = new GlyphTable[ln];

    for (int l = 0; l < ln; l++) {
      GlyphTable gt = new GlyphTable();
      gt.readDatum(reader);
      tables[l] = gt;
    }

    String lang = AppUtil.logTag;

    for (int l = 0; l < tables.length; l++) {
      GlyphTable table = tables[l];
      String[] names = table.names;

      if (names.length == 0) { // default table encountered
        activeTable = table;
        break;
      }

      for (int i = 0; i < names.length; i++) {
        if (lang.equals(names[i])) {
          activeTable = table;
          return;
        }
      }
    }
  }
}
