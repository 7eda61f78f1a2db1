package tasks;

import b2.ReviewTask;

/**
 * Stand-in for Play services' task completion source (not rebuilt here): a holds the task that
 * its producer completes.
 */
public final class ReviewTaskSource {
   public final ReviewTask a = new ReviewTask();
}
