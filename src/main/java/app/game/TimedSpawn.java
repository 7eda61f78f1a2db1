/*
 * Loops randomly chosen variants of the animation named by index: onActivate starts one, update
 * starts another each time the timer finishes, and draw queues the timer into bucket 1 only while
 * it is on screen. Its bounds are always empty, and newInstance and assign let PROTOTYPE serve as
 * a template for copies.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import mojo.Datum;
import mojo.GameHost;

public final class TimedSpawn extends GameObject {

   public static final TimedSpawn PROTOTYPE = new TimedSpawn();

   public int index;

   public final Animator timer = new Animator();

   public TimedSpawn() {
   }

   @Override
   public final Datum newInstance() {
      return new TimedSpawn();
   }

   @Override
   public final void draw() {
      if(!GameScreen2.isOnScreen(this.timer)) return;
      GameScreen2.addToBucket(this.timer, 1);
   }

   // Starts a randomly chosen variant of the indexed animation.
   @Override
   public final void onActivate() {
      int idx = this.index;
      // The high 16 bits of the lookup entry hold the variant count; lookupIndex gives the first
      // variant, and a random offset picks among them.
      short count = (short)(AnimatedMesh.lookup[idx] >> 16);
      int variants = AnimatedMesh.lookupIndex(idx);
      idx = variants + AppUtil.randomUpTo(count - 1);
      this.timer.playFrom(idx, 1);
   }

   // Picks a new random variant once the current one has finished.
   @Override
   public final void update() {
      Animator t = this.timer;
      int touch = GameHost.touchCounter;
      if(t.step(touch)) return;
      int idx = this.index;
      short count = (short)(AnimatedMesh.lookup[idx] >> 16);
      int variants = AnimatedMesh.lookupIndex(idx);
      idx = variants + AppUtil.randomUpTo(count - 1);
      t.playFrom(idx, 1);
   }

   @Override
   public final void refreshBounds() {
      // All four bounds are zero, so the object has no extent.
      this.right = 0;
      this.bottom = 0;
      this.left = 0;
      this.top = 0;
   }

   @Override
   public final void assign(Datum src) {
      this.copyFrom((TimedSpawn)src);
   }
}
