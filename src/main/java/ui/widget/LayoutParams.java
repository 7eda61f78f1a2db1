/*
 * Holds the sizing, margin, padding and alignment settings that Layout reads for each widget, plus
 * shared presets: EMPTY keeps every default and is checked by identity in AnchorLayout, ZERO
 * centres on both axes, and DEFAULT fills both; since the presets are shared objects, changing a
 * field affects every widget using them.
 */
package ui.widget;

import mojo.Base;

public final class LayoutParams extends Base
{
    public static final LayoutParams EMPTY = new LayoutParams();
    public static final LayoutParams ZERO = create(0, 0);
    public static final LayoutParams DEFAULT = create(5, 5);

    // size modes, see Layout.measureChild
    public int widthMode = 2;
    public int heightMode = 2;
    public int maxWidth, maxHeight;
    public int marginLeft, marginTop, marginRight, marginBottom;
    // alignment, see Layout.placeChild
    public int alignX = 0, alignY = 0;
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;

    public static LayoutParams create(int alignX, int alignY)
    {
        final LayoutParams r = new LayoutParams();
        r.alignX = alignX;
        r.alignY = alignY;
        return r;
    }
}
