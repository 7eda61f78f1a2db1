package b2;

/**
 * Stand-in for Play services' Task (not rebuilt here): completes once, with a result or an
 * exception, and runs its listeners (queue b, flushed by j) on the main thread.
 */
public final class ReviewTask {
   public final ListenerQueue b = new ListenerQueue();
   public boolean complete;
   public Object result;
   public Exception exception;

   public final ReviewTask addSuccessListener(final OnSuccessListener listener) {
      this.b.d(new i_2(f_2.a, task -> {
         if (task.exception == null) {
            listener.onSuccess(task.result);
         }
      }));
      this.j();
      return this;
   }

   public final ReviewTask addFailureListener(OnFailureListener listener) {
      this.b.d(new g_2(f_2.a, listener));
      this.j();
      return this;
   }

   /**
    * Adds a listener for completion either way.
    */
   public final ReviewTask a(b_2 listener) {
      this.b.d(new i_2(f_2.a, listener));
      this.j();
      return this;
   }

   public final void setResult(Object result) {
      synchronized(this) {
         if (this.complete) {
            throw new IllegalStateException("Task is already complete");
         }

         this.result = result;
         this.complete = true;
      }

      this.j();
   }

   /**
    * Fails the task with e.
    */
   public final void g(Exception e) {
      synchronized(this) {
         if (this.complete) {
            throw new IllegalStateException("Task is already complete");
         }

         this.exception = e;
         this.complete = true;
      }

      this.j();
   }

   /**
    * Runs the queued listeners once the task is complete.
    */
   public final void j() {
      synchronized(this) {
         if (!this.complete) {
            return;
         }
      }

      this.b.flush(this);
   }
}
