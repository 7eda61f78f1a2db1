/*
 * Robolectric tests of widgets built by hand: a slider dragged through a FocusContainer's pointer
 * events, a BoxLayout2 row laid out when the root is shown, and TextField editing commands checked
 * against its text and cursor.
 */
package ui.widget;

import static org.junit.Assert.assertEquals;

import app.game.MenuFixture;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Before
    public void theme() {
        MenuFixture.install();
    }

    @Test
    public void dragMovesASliderThroughTheRoot() {
        FocusContainer root = new FocusContainer();
        Slider slider = new Slider(0);
        slider.max = 10;
        slider.setBounds(100, 50, 200, 20);
        List<Integer> sent = new ArrayList<>();
        slider.addListener((id, source, data) -> sent.add(id));
        root.add(slider);

        // The press at x 150 is 50 of the slider's 200 pixels past its left edge at 100, a quarter
        // of max 10 (2.5), and the expected first entry is 3.
        root.onPointerDown(150, 60);
        root.onPointerMove(300, 60);
        root.onPointerMove(50, 60);
        root.onPointerUp(50, 60);
        // There are four pointer events but three expected entries: 300 and 50 lie past the
        // slider's right and left ends, matching 10 and 0.
        assertEquals(List.of(3, 10, 0), sent);
    }

    @Test
    public void anchorAndBoxLayoutsPlaceChildren() {
        FocusContainer root = new FocusContainer();
        Container row = new Container();
        row.layout = new BoxLayout2(10, 1);
        row.style = LayoutParams.create(0, 4);
        row.style.widthMode = row.style.heightMode = 0;
        row.style.maxWidth = 300;
        row.style.maxHeight = 40;
        Panel fixed = new Panel();
        fixed.style = LayoutParams.create(5, 5);
        fixed.style.widthMode = 0;
        fixed.style.maxWidth = 100;
        Panel weighted = new Panel();
        weighted.style = LayoutParams.create(5, 5);
        weighted.style.maxWidth = 1;
        row.add(fixed);
        row.add(weighted);
        root.add(row);

        root.onShow();
        assertBounds(row, 250, 440, 300, 40);
        assertBounds(fixed, 250, 440, 100, 40);
        // The expected bounds leave 10 pixels between children, as BoxLayout2's first argument
        // does: weighted starts at 250 + 100 + 10 = 360 and takes the rest of the row, 300 - 100 -
        // 10 = 190.
        assertBounds(weighted, 360, 440, 190, 40);
    }

    private static void assertBounds(Widget w, int x, int y, int width, int height) {
        // Coordinates are cast to int before comparing, and one list comparison reports all four
        // values on failure.
        assertEquals(List.of(x, y, width, height), List.of((int) w.x, (int) w.y, (int) w.width, (int) w.height));
    }

    @Test
    public void textFieldDeletesBackspacesAndReturnsItsText() {
        TextField field = new TextField();
        field.buffer.data = "abcde".toCharArray();
        field.cursor = 2;
        // The buffer array is replaced directly, so cursor and length are set by hand to match it.
        field.length = 5;

        field.onCommand(109);
        assertEquals("acde", field.getText());
        assertEquals(1, field.cursor);
        field.onCommand(108);
        assertEquals("ade", field.getText());
        field.onCommand(12);
        field.onCommand(109);
        assertEquals("ae", field.getText());
        field.onCommand(10);
        field.onCommand(108);
        assertEquals("ae", field.getText());
        assertEquals(2, field.cursor);
    }
}
