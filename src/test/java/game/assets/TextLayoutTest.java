package game.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mojo.IntRect;
import mojo.PaintFont;
import mojo.TextureTarget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLayoutTest {

    static PaintFont font(int ascent, int descent) {
        PaintFont f = new PaintFont();
        f.ascent = ascent;
        f.descent = descent;
        f.leading = f.xHeight = f.defaultWidth = 100;
        f.lineData = new int[4];
        f.segmentData = new int[4];
        return f;
    }

    @Test
    public void measuresLinesAndWrapsWordsToTheWidth() {
        PaintFont f = font(20, 5);
        IntRect size = f.measure("ab\n\ncd".toCharArray(), 6);
        // a line, an empty line and a last line, 25 each
        assertEquals(75, size.height);
        assertEquals(Math.max(f.measureString("ab"), f.measureString("cd")), size.width);
        int w = f.measureString("aaa bbb");
        assertEquals("aaa bbb\nccc", f.wrapText(w, "aaa bbb ccc"));
        assertEquals("aaa bbb ccc", f.wrapText(w * 2, "aaa  bbb ccc"));
        // a word wider than the line keeps its own line
        assertEquals("harvest\nbegun", f.wrapText(5, "harvest begun"));
    }

    @Test
    public void laysPaintTextOutIntoOnePicture() {
        PaintFont f = font(20, 5);
        TextBlock block = f.createRenderer().setText(16, "ab\ncd");
        assertTrue(f.accepts(block));
        assertEquals(50, block.getHeight());
        assertEquals(Math.max(f.measureString("ab"), f.measureString("cd")), block.getWidth());
        block.setText(0, "");
        assertEquals(0, block.getWidth());
    }

    @Test
    public void findsGlyphsAccentsAndKerning() {
        FontGlyphs f = new FontGlyphs();
        f.chars = "AVe\u0301";
        f.singleCount = 4;
        f.glyphRects = new short[] {0, 0, 10, 12, 10, 0, 9, 12, 19, 0, 7, 8, 26, 0, 3, 3};
        f.glyphTable = new short[] {12, 0, 12, 1, 8, 2, 14, 3};
        f.kerningPairs = new short[] {0, 1, -2};
        f.spaceWidth = 4;
        f.letterSpacing = 1;
        assertEquals(-2, f.glyphIndex(' ', false));
        assertEquals(-1, f.glyphIndex('x', false));
        // e-acute is not in the atlas: e with the accent over it
        assertEquals(2 | 3 << 16, f.glyphIndex('\u00e9', false));
        // A, gap 1, V kerned -2 after A, space, e-acute as wide as e
        assertEquals(10 + 1 - 2 + 9 + 4 + 7, f.measureChars("AV \u00e9".toCharArray(), 0, 4));
        // a colour code draws nothing: A, gap 1, V kerned -2
        f.texture = new TextureTarget(0, 32, 16);
        assertEquals(10 + 1 - 2 + 9, f.createRenderer().setText(0, "A\f1V").getWidth());
    }
}
