package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import mojo.IntRect;
import mojo.Sprites;
import ui.widget.LayoutParams;
import ui.widget.Widget;

/**
 * The player panel of the map screen: the coin clip and the gold, then the XP bar, barWidth wide
 * and filled by the XP earned within the current level, and the level. The texts are rebuilt only
 * when the gold or the XP shown changes.
 */
public final class HudPanel extends Widget {
	public LevelProgress player;
	public TextBlock goldText;
	public TextBlock xpLabel;
	public TextBlock levelText;
	public AnimatedMesh xpBarSprite;
	public AnimatedMesh goldSprite;
	public int shownGold;
	public int shownXp;
	public int barWidth;

	public final void refresh() {
		LevelProgress p = this.player;
		TextBuilder text = GameHelpers.textureCache;
		int gold = AppUtil.getSlotValue(p.dataPos);
		if (gold != this.shownGold) {
			this.shownGold = gold;
			text.length = 0;
			text.appendInt(gold);
			this.goldText.setText(text, 0);
		}
		int xp = AppUtil.getSlotValue(p.elapsed);
		if (xp != this.shownXp) {
			this.shownXp = xp;
			text.length = 0;
			text.appendInt(AppUtil.getSlotValue(p.mode));
			this.levelText.setText(text, 0);
		}
	}

	@Override
	public final void measure(IntRect out, int maxWidth, int maxHeight) {
		refresh();
		LayoutParams s = this.style;
		out.x = this.barWidth + s.paddingLeft + s.paddingRight;
		out.y = this.goldText.getHeight() + this.levelText.getHeight() + 8 + s.paddingTop + s.paddingBottom;
	}

	@Override
	public final void paint() {
		refresh();
		LayoutParams s = this.style;
		int left = this.x + s.paddingLeft;
		int top = this.y + frameInset + s.paddingTop;
		int right = left + this.barWidth;
		paintBackdrop();
		int rowHeight = this.goldText.getHeight();
		AnimatedMesh coin = this.goldSprite;
		coin.drawAt(GameHelpers.scaledHeight() % (coin.lastFrame + 1), left + rowHeight / 2, top + rowHeight / 2, -1);
		this.goldText.draw(right, top, 2);
		// The bar runs between the XP label and the level, filled in proportion to the XP earned
		// since the level began.
		top += rowHeight + 8;
		int barHeight = this.levelText.getHeight();
		TextBlock label = this.xpLabel;
		label.draw(left, top, 0);
		int barLeft = left + label.getWidth() + 8;
		int barRight = right - this.levelText.getWidth() - 8;
		LevelProgress p = this.player;
		int span = Math.max(p.currentMax - p.currentMin, 1);
		int gained = AppUtil.clampInt(this.shownXp - p.currentMin, 0, span);
		int filled = (int) ((long) (barRight - barLeft) * gained / span);
		Sprites.drawSprite(0x80000000, barLeft, top, barRight - barLeft, barHeight);
		Sprites.drawSprite(0xFFFFC83C, barLeft, top, filled, barHeight);
		this.xpBarSprite.drawAt(0.0F, barLeft, top + barHeight / 2, -1);
		this.levelText.draw(right, top, 2);
		super.paint();
	}
}
