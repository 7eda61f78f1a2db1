/*
 * Fades between two screens by drawing a black overlay over the current one. In phase 1 the
 * overlay darkens the outgoing screen. Once that screen is covered, update hides it, releases
 * collected resources, re-keys stored values and starts phase 2, which clears the overlay while
 * updating the incoming screen. When phase 2 ends, the incoming screen becomes the app's active
 * one and phase 0 leaves the transition idle. switchTo retargets or reverses a running transition.
 */
package mojo;

import java.lang.ref.Reference;

import app.game.GameApp;
import app.util.AppUtil;

import net.hexage.reaper.MainActivity;

public final class ScreenTransition extends Activity {
   public Activity next;
   public int startTime;
   public int fromAlpha;
   public int toAlpha;
   public int duration;
   public int phase;
   public int alpha;
   public Activity outgoing;
   public Activity incoming;

   @Override
   public final void update() {
      // Elapsed ticks; start backdates startTime so this begins at the time passed to it.
      int time = GameHost.inputCounter - this.startTime;
      if (time > this.duration) {
         if (this.phase == 1) {
            this.outgoing.setVisible(false);
            MainActivity activity = Platform.activity;
            System.gc();

            // release resources whose references were collected
            for(Reference ref = Platform.referenceQueue.poll(); ref != null; ref = Platform.referenceQueue.poll()) {
               ((ResourceHandle)Platform.pendingReleases.remove(ref)).release();
               ref.clear();
            }

            GameApp inst = GameHost.instance;
            Activity out = this.outgoing;
            Activity in = this.incoming;
            inst.getClass();
            int key = AppUtil.xorKey;
            int newKey = AppUtil.xorKey = AppUtil.nextMwc();

            // re-encode stored values with the new key
            for(int i = 0; i < AppUtil.slotCount; ++i) {
               int[] values = AppUtil.slotValues;
               // A value stored as v ^ key becomes v ^ newKey because the old key cancels out,
               // e.g. key 5, newKey 3, v 9: 12 ^ 6 = 10 = 9 ^ 3.
               values[i] ^= key ^ newKey;
            }

            if (inst.extendedVersion) {
               inst.extendedVersion = false;
               inst.reload();
            }

            out.getClass();
            in.getClass();
            this.phase = 2;
            this.incoming.getClass();
            this.duration = 2640;
            // Starts the fade-in one tick in, from opaque to clear over the 2640 ticks set just
            // above; start lerps with this.duration, so it must come after that assignment.
            this.start(this.incoming, 255, 0, 1);
            this.incoming.setInputEnabled(false);
            this.incoming.setVisible(true);
         } else if (this.phase == 2) {
            this.phase = 0;
            GameApp app = GameHost.instance;
            app.activity = this.incoming;
            app.activity.setActive(true);
         }
      } else {
         if (this.phase == 2) {
            this.next.update();
         }

         this.alpha = AppUtil.lerpInt(this.fromAlpha, this.toAlpha, time, this.duration);
      }
   }

   public final void start(Activity next, int fromAlpha, int toAlpha, int time) {
      this.next = next;
      this.startTime = GameHost.inputCounter - time;
      this.fromAlpha = fromAlpha;
      this.toAlpha = toAlpha;
      this.alpha = AppUtil.lerpInt(fromAlpha, toAlpha, time, this.duration);
   }

   @Override
   public final void onPause() {
      this.next.onPause();
   }

   @Override
   public final void onResume() {
   }

   @Override
   public final ScreenTransition switchTo(Activity incoming) {
      if (this.phase == 1) {
         this.incoming = incoming;
      } else if (this.phase == 2) {
         this.outgoing = this.incoming;
         this.incoming = incoming;
         this.outgoing.setInputEnabled(true);
         this.phase = 1;
         int time = GameHost.inputCounter - this.startTime;
         // Reverses into a fade-out that begins as far in as the fade-in had left to go: 640 ticks
         // into a 2640-tick fade-in gives a start of 2000, and the max clamps an overrun to 0.
         this.start(this.outgoing, 0, 255, Math.max(0, this.duration - time));
      }

      return this;
   }

   @Override
   public final void render() {
      this.next.render();
      // Alpha goes into the top byte and the lower bytes stay zero, so 255 gives 0xFF000000.
      Sprites.drawSprite(this.alpha << 24, 0.0F, 0.0F, GameHost.viewportWidth, GameHost.viewportHeight);
   }
}
