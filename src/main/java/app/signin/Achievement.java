package app.signin;

/**
 * One achievement of the game: its id in the game, its Play Games key, the goal its progress is
 * counted against and the best percent reached.
 */
public final class Achievement {
   public int id;
   public String key;
   public int goal;
   public int percent;
}
