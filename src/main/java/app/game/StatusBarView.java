/*
 * A bottom bar widget. It paints a translucent strip iconSize pixels tall across the viewport and,
 * unless hidden, an animated icon plus either two stacked text lines or one centred secondary
 * line.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import mojo.GameHost;
import mojo.Sprites;
import ui.widget.Widget;

public final class StatusBarView extends Widget {
	public TextBlock primaryLabel;
	public TextBlock secondaryLabel;
	public boolean hidden;
	public int minHeight;
	public int indent;
	public int iconSize;
	public int gap;
	public AnimatedMesh icon;

	@Override
	public final void paint() {
		int surfaceWidth = GameHost.viewportWidth;
		int surfaceHeight = GameHost.viewportHeight;
		int barHeight = this.iconSize;
		int barY = surfaceHeight - barHeight;
		Sprites.drawSprite(0xC0000000, 0.0F, barY, surfaceWidth, barHeight);
		// A hidden bar still paints the empty strip.
		if (this.hidden) {
			return;
		}
		int scale = UiTheme.itemHeight;
		AnimatedMesh icon = this.icon;
		if (icon != null) {
			int centerY = this.iconSize / 2 + barY;
			// The icon's meshId selects the mesh that is actually drawn.
			short frameIndex = icon.meshId;
			TextBuilder builder = GameHelpers.textureCache;
			AnimatedMesh frameMesh = AnimatedMesh.instances[frameIndex];
			int frameSpan = frameMesh.lastFrame + 1;
			// The frame cycles as scaledHeight modulo lastFrame+1; for example, a span of 4 and a
			// value of 10 give frame 2. The icon is centred 35 pixels right of itemHeight.
			frameMesh.drawAt(GameHelpers.scaledHeight() % frameSpan, scale + 35, centerY, -1);
		}
		// Text starts 77 pixels right of itemHeight.
		scale += 77;
		TextBlock primary = this.primaryLabel;
		int textLength = primary.getWidth();
		TextBlock secondary = this.secondaryLabel;
		// An empty primary line, measured by its width, switches to a single secondary line
		// centred in the remaining width and the bar height.
		if (textLength > 0) {
			int lineY = barY + this.gap;
			primary.setColor(-479930);
			primary.draw((float) scale, lineY, 5);
			// The second line starts 4 pixels below the first.
			lineY = primary.getHeight() + 4 + lineY;
			secondary.setColor(-3042986);
			secondary.draw((float) scale, lineY, 5);
		} else {
			secondary.setColor(-3042986);
			secondary.draw((float) (scale + (surfaceWidth - scale) / 2), surfaceHeight - this.iconSize / 2, 48);
		}
	}

	@Override
	public final void onPointerUp(int pointerX, int pointerY) {
	}
}
