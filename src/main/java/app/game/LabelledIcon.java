package app.game;

import app.util2.ObjectMap;
import game.assets.TextBlock;
import mojo.Actor;
import mojo.IntRect;
import ui.widget.Widget;

//##################################################################
//# LABELLED ICON                                         (APP GAME)
//##################################################################
public final class LabelledIcon extends Widget
{
	// ==============================================================
	public static final ObjectMap pool;

	static {
		// Keys and values arrays are both sized from the map's slot count, as rehash sizes them.
		ObjectMap map = new ObjectMap(16, 30);
		int capacity = map.slotCount;
		map.keys = new Object[capacity];
		map.values = new Object[capacity];
		pool = map;
	}

	// ==============================================================
	public int iconStyle;
	public int labelStyle;
	public Actor icon;
	public TextBlock label;
	public int height2;
	public int width2;

	// ==============================================================
	public LabelledIcon() {
		setEnabled(true);
	}

	// ==============================================================
	@Override
	public final void measure(IntRect outSize, int widthHint, int heightHint) {
		// Compute the size of the widget
		// (6 pixels separate the icon from the label)
		int margin = label != null && icon != null ? 6 : 0;
		TextBlock label = this.label;
		// The icon box width2 by height2 always counts toward the size, while the 6-pixel gap is
		// added only when both icon and label are set.
		int width = width2;
		int height = height2;
		if (label != null) {
			width += label.getWidth();
			height = Math.max(height, label.height);
		}
		outSize.x = width + margin;
		outSize.y = height;
	}

	// ==============================================================
	@Override
	public final void paint() {
		// Paint the widget
		paintBackdrop();

		// Start at the left and bottom padding edges
		int cx1 = x + style.paddingLeft;
		int cy = y + height - style.paddingBottom;

		// Draw the icon
		Actor icon = this.icon;
		if (icon != null) {
			icon.color = iconStyle;
			// Centre the icon in its width2 by height2 box, measured up from the bottom padding
			// edge.
			icon.draw(cx1 + width2/2, cy - height2/2, 48);
			cx1 += width2;
			cx1 += 6;
		}

		// Draw the label
		TextBlock label = this.label;
		if (label != null) {
			float lineHeight = label.height;
			label.setColor(labelStyle);
			// Subtract the line height so the label's bottom rests on the same padding edge as the
			// icon.
			label.draw(cx1, cy - lineHeight, 5);
		}
		super.paint();
	}
}

//##################################################################
//# END CLASS
//##################################################################
