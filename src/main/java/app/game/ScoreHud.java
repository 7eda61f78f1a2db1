/*
 * Draws the in-battle heads-up display: a backdrop and pulse mesh (skipped on shield devices),
 * either a centred flash or a row of icons, a progress bar with a percentage taken from
 * GameScreen2.world, a gold counter and a bonus effect with its value. paint only draws. onDetach
 * advances the animations each tick and eases scrollX toward scrollTarget, while growIcons,
 * setGoldLabel and setBonusLabel feed in new values. Animator positions are 16.16 fixed point,
 * i.e. pixels shifted left by 16.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import app.util2.TextBuilder;
import game.assets.TextBlock;
import game.render.ColorState;
import mojo.Drawable;
import mojo.GameRegistry;
import mojo.GameHost;
import ui.widget.Widget;

public final class ScoreHud extends Widget {

   public Animator pulse;

   public TextBlock goldLabel;

   public Animator flash;

   public TextBlock percentLabel;

   public Animator bonusFx;

   public TextBlock bonusLabel;

   public SpriteQuad progressBar;

   public Animator[] icons;

   /**
    * Icons earned so far; icons below this index loop their idle animation.
    */
   public int shown;

   /**
    * Icons still being drawn; it drops as icons past shown finish.
    */
   public int iconCount;

   /**
    * Fixed-point x of the first icon; onDetach moves it toward scrollTarget.
    */
   public int scrollX;

   public int scrollTarget;

   public int bonus;

   /**
    * The bonus effect picks its animation by comparing bonus with half of this value.
    */
   public int maxValue;

   public int highlight;

   public int rowY;

   @Override
   public final void paint() {
      if(!GameApp.shieldDevice) {
         int x = 0;
         // The backdrop is 24 plus twice itemHeight wide and 30 plus twice rowHeight high.
         x += 24 + UiTheme.itemHeight * 2;
         int y = 0;
         y += 30 + UiTheme.rowHeight * 2;
         boolean selected = this.highlight > 0;
         int colorArg = this.highlight;
         Widget.backdrop.drawSlider(0, 0, x, y, selected, colorArg);

         AnimatedMesh pulse = AnimatedMesh.instances[1375];
         int drawX = UiTheme.itemHeight + 12;
         int drawY = UiTheme.rowHeight + 15;
         pulse.drawAt(0.0F, drawX, drawY, -1);
      }

      Animator flash = this.flash;
      if(flash.isPlaying()) {
         // While flash plays it is drawn centred at y 44; otherwise the icon row is
         // drawn instead.
         int centerX = GameHost.viewportWidth / 2 << 16;
         flash.setPosition(centerX, 44 << 16);
         flash.onUpdate();
         flash.advance();
      } else {
         int x = this.scrollX;
         for(int i = 0; i < this.iconCount; ++i) {
            Animator icon = this.icons[i];
            icon.setPosition(x, 50 << 16);
            icon.onUpdate();
            // Icons are spaced 60 pixels apart.
            x += 60 << 16;
         }
      }

      Board ctrl = GameScreen2.world;
      int total = ctrl.totalCount;
      // A total of 0 or 1 shows no progress.
      if(total != 1 && total != 0) {
         int drawX = GameHost.viewportWidth - 36 - UiTheme.itemHeight;
         int drawY = UiTheme.rowHeight + 36;
         // Progress text
         int pct = ctrl.removedCount * 100 / total;

         // Draw progress bar
         SpriteQuad bar = this.progressBar;
         // The percentage becomes a 16.16 fraction: 50% gives 32768, and 100% reaches 65536, which
         // draws the full overlay sprite instead.
         int scaleVal = (pct << 16) / 100;
         if(scaleVal < 65536) {
            bar.baseSprite.draw(drawX, drawY, 48);

            if(scaleVal > 0) {
               // The table entry packs two values: the high half sets the index count drawn and
               // the low half the vertex buffer offset.
               int idx = SpriteQuad.indexBuffer[scaleVal * 100 >> 16];
               int val = idx >> 16;
               int cnt = idx & 65535;
               ColorState mat = GameHelpers.vecB;
               int baseScale = bar.scale << 16;
               mat.scaleX = baseScale;
               mat.skewX = 0;
               mat.skewY = 0;
               mat.scaleY = baseScale;
               mat.translateX = drawX << 16;
               mat.translateY = drawY << 16;
               GameRegistry.setColor(-1);
               GameRegistry.setSource(bar.atlas);
               GameRegistry.setTransform(mat);
               GameRegistry.bindIndexBuffer(SpriteQuad.meshA, 0);
               GameRegistry.bindVertexBuffer(SpriteQuad.meshB, cnt);
               GameRegistry.drawIndexed((val - 2) * 3);
            }
         } else {
            bar.overlaySprite.draw(drawX, drawY, 48);
         }

         // Brightness runs from 128 at 0% to 255 at 100%; multiplying by 0x10101 copies it into
         // all three colour channels, giving grey.
         int bright = AppUtil.lerpInt(128, 255, pct, 100);
         Drawable pctLabel = this.percentLabel;
         pctLabel.setColor(Drawable.withAlpha(bright * 0x10101, 255, 0));
         pctLabel.draw(drawX, drawY, 48);
      }

      int pulseX = GameScreen2.screenWidth - 17 - UiTheme.itemHeight;
      int pulseY = GameScreen2.screenHeight - 44;
      this.pulse.setPosition(pulseX << 16, pulseY << 16);
      this.pulse.onUpdate();
      this.goldLabel.draw(pulseX - 13, pulseY, 34);
      int bonusX = GameScreen2.screenWidth / 2;
      int rowY = this.rowY;
      this.bonusFx.setPosition(bonusX << 16, rowY << 16);
      this.bonusFx.onUpdate();
      // The bonus number is drawn 44 pixels right of its effect, only while positive.
      if(this.bonus > 0) {
         Drawable label = this.bonusLabel;
         bonusX += 44;
         label.draw(bonusX, rowY, 33);
      }
   }

   @Override
   public final void onDetach() {
      Animator pulse = this.pulse;
      int touch = GameHost.touchCounter;
      // A finished pulse falls back to its idle animation.
      if(!pulse.step(touch)) {
         pulse.playFrom(1367, 0);
      }

      Animator bonusFx = this.bonusFx;
      touch = GameHost.touchCounter;
      if(!bonusFx.step(touch)) {
         // A bonus at or below half of maxValue uses the other loop: maxValue 10 and bonus 5
         // select 1372.
         int threshold = this.maxValue * 50 / 100;
         int frame = 1370;
         int val = this.bonus;
         if(val <= threshold) frame = 1372;
         bonusFx.playFrom(frame, 0);
      }

      int cnt = this.iconCount;
      for(int i = 0; i < cnt; ++i) {
         Animator icon = this.icons[i];
         int touch2 = GameHost.touchCounter;
         if(icon.step(touch2)) continue;
         // Finished icons that were earned loop again; the rest are dropped by shrinking
         // iconCount.
         if(i < this.shown) {
            icon.playFrom(1379, 1);
         } else {
            --this.iconCount;
         }
      }

      int sx = this.scrollX;
      int target = this.scrollTarget;
      int delta = target - sx;
      // 196608 is 3 << 16, so the row moves at most 3 pixels per call.
      int maxDelta = 196608;
      delta = AppUtil.clampInt(delta, -maxDelta, maxDelta);
      sx += delta;
      this.scrollX = sx;
   }

   public final void growIcons(int centiValue) {
      // The input is 16.16; its integer part divided by 3 gives the icon count, e.g. 9 << 16 gives
      // 3 icons.
      int val = centiValue >> 16;
      val /= 3;
      if(val <= this.shown) return;
      int toAdd = val - this.shown;
      for(int i = 0; i < toAdd; ++i) {
         Animator icon = this.icons[this.shown];
         icon.playFrom(1380, 1);
         this.shown += 1;
      }
      // Centre the icon row on screen
      int cx = (GameScreen2.screenWidth - val * 60 + 60) / 2;
      this.scrollTarget = cx << 16;
      // With no icons on screen the row jumps into place instead of sliding.
      if(this.iconCount == 0) this.scrollX = cx << 16;
      this.iconCount = this.shown;
      Animator flash = this.flash;
      // The flash is restarted by rewinding its elapsed time and frames.
      int elapsed = 1;
      flash.elapsed = elapsed;
      elapsed = 0;
      flash.currentFrame = elapsed;
      flash.endFrame = elapsed;
   }

   public final void setGoldLabel(int centiValue) {
      this.pulse.playFrom(1368, 1);
      TextBuilder buf = GameHelpers.textureCache;
      buf.length = 0;
      // The value is shown as given, whereas setBonusLabel drops the fraction first.
      buf.appendInt(centiValue);
      TextBlock t = this.goldLabel;
      t.setText(buf.chars, buf.length, 0);
   }

   public final void setBonusLabel(int centiValue) {
      this.bonus = centiValue >> 16;
      this.bonusFx.playFrom(1371, 1);
      TextBuilder buf = GameHelpers.textureCache;
      buf.length = 0;
      int val = this.bonus;
      buf.appendInt(val);
      TextBlock t = this.bonusLabel;
      t.setText(buf.chars, buf.length, 0);
   }
}
