package b2;

import java.util.ArrayList;

/**
 * Stand-in for Play services' task listener queue (not rebuilt here).
 */
public final class ListenerQueue {
   private final ArrayList<b_2> entries = new ArrayList<>();

   public final synchronized void d(b_2 entry) {
      this.entries.add(entry);
   }

   public final void flush(ReviewTask task) {
      ArrayList<b_2> due;
      synchronized(this) {
         due = new ArrayList<>(this.entries);
         this.entries.clear();
      }

      for(b_2 entry : due) {
         entry.a(task);
      }
   }
}
