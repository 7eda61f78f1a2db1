/*
 * Draws a dimmed panel anchored to the bottom of the screen and turns pointer and key input into a
 * choice. The panel holds a header, an optional subtitle mesh, a panel label, an optional
 * sub-header with an arrow, and up to four rows. State 3 fades in, and onDetach moves it to 2
 * after 10 time units. Input is taken only in state 2. Confirming or choosing a row sets state 4,
 * which fades out and then detaches and dispatches event 2. paint and itemAt must agree on row
 * geometry: each row takes its text height plus padding above and below.
 */
package app.game;

import app.mesh.AnimatedMesh;
import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.Drawable;
import mojo.GameHost;
import mojo.Actor;
import mojo.Sprites;
import ui.widget.LayoutParams;
import ui.widget.Widget;

/** Full-screen overlay list in which one entry can be chosen. */
public final class ListMenuWidget extends Widget {

	// The overlay animates in (state 3 -> 2), lets one entry be highlighted
	// (hover) and selected, then animates out (state 4 -> event 2).

	public final TextBlock[] listItems = new TextBlock[4];
	public final TextBlock panelBar;
	public final TextBlock headerBar;
	public final TextBlock subHeaderBar;
	public AnimatedMesh subtitle;
	public int subtitleGap;
	public GroupDatum[] entries;
	/**
	 * Number of rows in use. paint and itemAt index listItems up to this value, so it must stay
	 * within 0 to 4.
	 */
	public int itemCount;
	public int panelHeight;
	public final Actor selectionArrow;
	public final Actor rowCursor;
	/** Padding around each row, scaled with the screen. */
	public static int itemPadding = 10;
	/** Distance from the panel top to the first row. */
	public int listTop;
	/**
	 * 3 is fading in, 2 is interactive and 4 is fading out.
	 */
	public int state;
	/**
	 * Start of the current fade, compared against GameHelpers.scaledHeight in onDetach.
	 */
	public int stateStartTime;
	/**
	 * Pointer input is ignored until 20 time units past this value.
	 */
	public int lastInputTime;
	/**
	 * Row pressed by the pointer, or -1; a release counts only when it lands on this same row.
	 */
	public int hoverIndex;
	/**
	 * Row moved by keys or chosen on release; it is highlighted when nothing is hovered.
	 */
	public int selectedIndex;

	public ListMenuWidget() {
		int scaledW;
		int scaledH;

		setEnabled(true);
		style = LayoutParams.EMPTY;
		setBounds(0, 0, GameHost.viewportWidth, GameHost.viewportHeight);
		final TextLayout layout = UiTheme.hintFont;
		panelBar = layout.createRenderer();
		headerBar = layout.createRenderer();
		subHeaderBar = TextLayout.layouts[0].createRenderer();
		int ii = 0;
		while (ii < 4) {
			listItems[ii] = layout.createRenderer();
			ii++;
		}
		selectionArrow = Actor.imageSet.getFrame(0);
		rowCursor = Actor.imageSet.getFrame(1);
		scaledW = (int)GameHost.scale;
		// The scale is floored at 200, so padding only grows. Example: scale 300 turns 10 into 15.
		// The static value is computed from the base padding of 10.
		scaledH = Math.max(scaledW, 200);
		itemPadding = 10 * scaledH / 200;
	}

	@Override
	public final void paint() {
		int alpha;
		// Alpha ramps between 0 and 191 during the fades and is 255 at rest.
		if (state != 3) {
			if (state != 4) {
				alpha = 255;
			} else {
				alpha = GameHelpers.computeBarX(191, 0, stateStartTime);
			}
		} else {
			alpha = GameHelpers.computeBarX(0, 191, stateStartTime);
		}
		// The backdrop is black, with alpha scaled down to at most 192 and placed in the top byte;
		// alpha 255 gives 0xC0000000.
		int dim = (alpha * 192 / 255) << 24;
		int blendedHeader = Drawable.withAlpha(-479930, alpha, 0);
		int blendedPanel = Drawable.withAlpha(-3042986, alpha, 0);
		int blendedDim = Drawable.withAlpha(0, alpha, 0);
		// The panel is panelHeight tall and sits flush with the bottom of the viewport.
		int top = GameHost.viewportHeight - panelHeight;
		Sprites.drawSprite(dim, 0.0F, top, GameHost.viewportWidth, panelHeight);
		int edge = UiTheme.itemHeight;
		top += 26;
		headerBar.setColor(blendedHeader);
		headerBar.draw(edge + 79, top, 20);
		if (subtitle != null) {
			subtitle.drawAt(0.0F, edge + 79, subtitleGap + top, -1);
		}
		int panelX = edge + 188;
		panelBar.setColor(blendedPanel);
		panelBar.draw(panelX, top, 5);
		top += panelBar.getHeight();
		TextBlock subRow = this.subHeaderBar;
		int subH = subRow.getHeight();
		// The sub-header and its arrow are drawn only when the sub-header has height. The arrow
		// sits 2 pixels right of the text and is vertically centred on it.
		if (subH > 0) {
			int subY = top + subH;
			subRow.setColor(blendedHeader);
			subRow.draw(panelX, subY, 5);
			Actor arrow = selectionArrow;
			float ax = subRow.getWidth() + panelX + 2;
			float ay = subH / 2 + subY - 2;
			arrow.draw(ax, ay, 33);
			top = subY + subH;
		}
		top += 16;
		if (itemCount == 0) {
			return;
		}
		// Row backgrounds run from past the cursor sprite plus one padding to the right edge,
		// which is inset by the theme item height.
		int rx0 = panelX + rowCursor.width + itemPadding;
		int rx1 = GameHost.viewportWidth - edge;
		// A hovered row takes the highlight; with no hover, the key selection is shown.
		int h = hoverIndex == -1 ? selectedIndex : hoverIndex;
		int ii = 0;
		while (ii < itemCount) {
			TextBlock row = listItems[ii];
			int rowH = row.getHeight();
			final Actor cursor = this.rowCursor;
			final float cx = panelX;
			final float cy = rowH / 2 + (itemPadding + top);
			cursor.draw(cx, cy, 33);
			if (ii == h) {
				// The highlight box is inset 4 pixels at top and bottom within the row's full
				// padded height.
				Sprites.drawSprite(
					1250067,
					rx0,
					top + 4,
					rx1 - rx0,
					itemPadding + rowH + itemPadding - 8
				);
			}
			row.setColor(blendedDim);
			row.draw(rx0 + itemPadding, itemPadding + top, 5);
			// Advances by the same padded height that itemAt sums, which keeps hit-testing aligned
			// with drawing.
			top += rowH + itemPadding + itemPadding;
			ii++;
		}
	}

	@Override
	public final void onPointerDown(int x_, int y_) {
		// Presses within 20 time units of lastInputTime are ignored.
		if (GameHelpers.scaledHeight() < lastInputTime + 20) {
			return;
		}
		if (state == 2) {
			hoverIndex = itemAt(x_, y_);
		}
	}

	@Override
	public final void onPointerUp(int x_, int y_) {
		if (GameHelpers.scaledHeight() < lastInputTime + 20) {
			return;
		}
		if (state == 2) {
			// With no rows, any release in the interactive state closes the menu without a choice.
			if (itemCount == 0) {
				state = 4;
				return;
			}
			int hit = itemAt(x_, y_);
			// A choice needs the press and the release on the same row; otherwise the hover is
			// cleared.
			if (hit != -1 && hit == hoverIndex) {
				selectedIndex = hit;
				state = 4;
				GameHost.instance.dispatchMenuEvent();
				return;
			}
		}
		hoverIndex = -1;
	}

	@Override
	public final void onDetach() {
		// Advances the fades. After 10 units of fading in, the menu becomes interactive with a
		// fresh start time. After 10 units of fading out, it detaches and dispatches event 2.
		int elapsed = GameHelpers.scaledHeight() - stateStartTime;
		if (state != 3) {
			if (state == 4 && elapsed >= 10) {
				detach();
				dispatchEvent(2, null);
				return;
			}
		} else if (elapsed >= 10) {
			stateStartTime = GameHelpers.scaledHeight();
			state = 2;
		}
	}

	@Override
	public final void onCommand(int code) {
		// Codes 3 and 13 close the menu. Codes 9 and 10 move the selection up and down within the
		// rows, and notify only when the selection actually changes.
		if (code != 3 && code != 13) {
			if (code != 9) {
				if (code == 10) {
					int idx = selectedIndex;
					if (idx < itemCount - 1) {
						idx++;
						selectedIndex = idx;
						GameHost.instance.dispatchMenuEvent();
					}
				}
			} else {
				int sel = selectedIndex;
				if (sel > 0) {
					sel--;
					selectedIndex = sel;
					GameHost.instance.dispatchMenuEvent();
				}
			}
		} else {
			state = 4;
			GameHost.instance.dispatchMenuEvent();
		}
	}

	/** Index of the row under the given point, or -1. */
	public final int itemAt(int x_, int y_) {
		if (itemCount == 0) {
			return -1;
		}
		// Rows start at this x, so points left of it miss.
		int px0 = UiTheme.itemHeight + 158;
		if (x_ < px0) {
			return -1;
		}
		// Top of the first row: the bottom-anchored panel top plus listTop. With viewport 720,
		// panel 300 and listTop 60, this gives 480.
		int py0 = GameHost.viewportHeight - panelHeight + listTop;
		if (y_ < py0) {
			return -1;
		}
		int py = py0;
		int i = 0;
		while (i < itemCount) {
			TextBlock row = listItems[i];
			// Row bottoms accumulate height plus two paddings. Rows 20 tall with padding 10 end
			// 40, 80 and 120 below py0.
			py += row.getHeight() + itemPadding + itemPadding;
			if (y_ < py) {
				return i;
			}
			i++;
		}
		return -1;
	}
}
