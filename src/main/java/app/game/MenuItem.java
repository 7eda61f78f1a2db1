/*
 * A selectable card that shows one chapter: a background frame, an icon chosen by the chapter's
 * rowCount, a wrapped title, a detail line with an optional hint substituted in, and an optional
 * "done/total" counter. bindData fills the text, setActive sets the lift and tint, and paint lays
 * everything out around the card's centre.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.IntRect;
import mojo.Actor;
import ui.widget.Panel;

public final class MenuItem extends Panel {
	public AnimatedMesh icon;
	public TextBlock titleLabel;
	public TextBlock subtitleLabel;
	public TextBlock detailLabel;
	public ChapterData data;
	public int indent;
	public int textColor;
	public boolean selected;
	public final Actor textBuffer;

	public MenuItem() {
		this.setEnabled(true);
		// Frame 64 of the image set is both the card background and its measured size.
		this.textBuffer = Actor.imageSet.getFrame(64);
	}

	public final void bindData(ChapterData chapter, int level, int unlocked) {
		data = chapter;
		selected = unlocked > 0;
		// Text wraps 30 pixels narrower than the background.
		int maxWidth = this.textBuffer.width - 30;
		int iconIndex = chapter.rowCount;
		icon = AnimatedMesh.instances[iconIndex];
		TextLayout baseFont = UiTheme.baseFont;
		TextLayout altFont = UiTheme.altFont;
		// The three renderers are created on the first bind and reused by later binds.
		if (this.titleLabel == null) {
			this.titleLabel = baseFont.createRenderer();
			this.titleLabel.setColor(-11058896);
			this.subtitleLabel = TextLayout.layouts[12].createRenderer();
			this.subtitleLabel.setColor(-11058896);
			this.detailLabel = altFont.createRenderer();
			this.detailLabel.setColor(-11058896);
		}

		String wrapped = baseFont.wrapText(maxWidth, chapter.title);
		this.titleLabel.setText(16, wrapped);
		// level is 1-based, and the label index is capped at the last label. For example, level 5
		// with three labels uses labels[2].
		int safeIndex = level - 1;
		String[] labels = chapter.labels;
		String detail = labels[Math.min(safeIndex, labels.length - 1)];
		String[] hints = chapter.hints;
		// A hint is used only when one exists for this level.
		if (safeIndex < hints.length) {
			String hint = hints[safeIndex];
			// Replace the first '$' in the label with the hint text
			int placeholder = detail.indexOf('$');
			if (placeholder != -1) {
				// The shared builder is cleared before use, since other code writes into it too.
				TextBuilder builder = GameHelpers.textureCache;
				builder.length = 0;
				int detailLength = detail.length();
				if (placeholder > 0) {
					builder.appendRange(detail, 0, placeholder);
				}

				builder.appendObject(hint);
				++placeholder;
				if (placeholder < detailLength) {
					builder.appendRange(detail, placeholder, detailLength);
				}

				detail = builder.toString();
			}
		}

		wrapped = altFont.wrapText(maxWidth, detail);
		this.detailLabel.setText(16, wrapped);
		this.indent = 0;
		// A freshly bound card is drawn unlifted with a grey tint until setActive runs.
		this.textColor = -3355444;
		if (unlocked > 0) {
			TextBuilder builder = GameHelpers.textureCache;
			builder.length = 0;
			// The counter reads unlocked/index, for example "2/5". A value of 0 or less leaves the
			// previous subtitle text in place, unshown.
			builder.appendInt(unlocked);
			builder.appendChar('/');
			builder.appendInt(chapter.index);
			TextBlock block = this.subtitleLabel;
			block.setText(builder.chars, builder.length, 0);
		}
	}

	@Override
	public final void measure(IntRect out, int widthSpec, int heightSpec) {
		// The size specs are ignored, and the card always measures as its background frame.
		out.x = this.textBuffer.width;
		out.y = this.textBuffer.height;
	}

	@Override
	public final void setActive(boolean active) {
		this.indent = 0;
		// Inactive cards use a darker tint. The active card is lifted 12 pixels and drawn with -1,
		// opaque white.
		this.textColor = -9408400;
		if (active) {
			this.indent = 12;
			this.textColor = -1;
		}

	}

	@Override
	public final void paint() {
		short left = this.x;
		// The indent moves the whole card upward.
		int top = this.y - this.indent;
		short width = this.width;
		short height = this.height;
		int color = this.textColor;
		Actor buffer = textBuffer;
		buffer.color = color;
		buffer.draw(left, top, 0);
		if (this.selected) {
			// The counter sits 18 pixels in from the right edge and 14 below the top.
			this.subtitleLabel.draw((float) (left + width - 18), top + 14, 6);
		}

		int centerX = width / 2 + left;
		int centerY = height / 2 + top;
		this.icon.drawAt(0.0F, centerX, centerY, color);
		// The title starts 24 pixels above centre, and the detail starts 10 pixels below the
		// title's height.
		int iconY = centerY - 24;
		this.titleLabel.draw((float) centerX, iconY, 16);
		iconY = this.titleLabel.getHeight() + 10 + iconY;
		this.detailLabel.draw((float) centerX, iconY, 16);
	}
}
