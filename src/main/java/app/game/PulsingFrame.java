/*
 * Panel that tints its first child label: while key navigation is on and the panel is active, the
 * label's alpha follows a looping curve over the fixed RGB 0xffcc47; otherwise it stays opaque
 * white.
 */
package app.game;

import app.menu.MenuScreen;
import game.render.PiecewiseCurve;
import mojo.Drawable;
import mojo.Datum;
import mojo.GameHost;
import ui.widget.Panel;
import ui.widget.TextLabel;
import ui.widget.Widget;

//##################################################################
//# PULSING FRAME                                         (APP GAME)
//##################################################################
public final class PulsingFrame extends Panel
{
	// ==============================================================
	public TextLabel glowSprite;
	public int timer;

	// ==============================================================
	@Override
	public final void onShow() {
		super.onShow();
		Widget widget0 = children[0];
		if (widget0 instanceof TextLabel) {
			// Captured only when the first child is a TextLabel; otherwise glowSprite keeps
			// whatever it held, and paint skips the tint while it is null.
			glowSprite = (TextLabel) widget0;
		}
	}

	// ==============================================================
	@Override
	public final void paint() {
		TextLabel glowSprite = this.glowSprite;
		if (glowSprite != null) {
			int color = 0xffffffff;
			if (MenuScreen.useKeyNav && active)
			{
				// Sample the pulsing curve
				PiecewiseCurve c = (PiecewiseCurve) Datum.table[8];
				int range = GameHelpers.toScreenUnits(c.lastKey);
				int frame = GameHost.inputCounter % range;
				// The input counter modulo the curve's length loops the sample; an alpha of 0.5
				// gives (int) 127.5 = 127, so the color becomes 0x7fffcc47.
				float alpha = c.interpolate(GameHelpers.toFloatUnits(frame));

				// Compute the selector color
				color = (int) (alpha * 255) << 24 | 0xffcc47;
			}

			// Apply the selector color
			glowSprite.cacheKey = Drawable.packColor(color, 0);
		}
		super.paint();
	}
}

//##################################################################
//# END CLASS
//##################################################################
