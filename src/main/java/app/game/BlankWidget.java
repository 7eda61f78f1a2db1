/*
 * Widget whose measure ignores the width and height hints and always reports a size of zero by
 * zero.
 */
package app.game;

import mojo.IntRect;
import ui.widget.Widget;

//##################################################################
//# BLANK WIDGET                                          (APP GAME)
//##################################################################
public final class BlankWidget extends Widget
{
	// ==============================================================
	public static boolean dirty2;
	public int anchorX;
	public int anchorY;
	public int spanX;
	public int spanY;

	// ==============================================================
	@Override
	public final void measure(IntRect dst, int widthHint, int heightHint) {
		// Compute the size of the widget
		dst.x = 0;
		// Both coordinates are zeroed whatever the hints are, so the reported size never depends
		// on content or on the fields declared above.
		dst.y = 0;
	}
}

//##################################################################
//# END CLASS
//##################################################################
