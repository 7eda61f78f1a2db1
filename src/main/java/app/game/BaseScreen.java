/*
 * Abstract screen contract: subclasses supply layout, setup, focus, scene creation and menu
 * handling, while openChild hands control to a child activity.
 */
package app.game;

import mojo.Activity;
import mojo.GameHost;

public abstract class BaseScreen extends Activity {
   public boolean childOpen;

   public abstract void layout(int width, int height, int scale, boolean landscape, boolean animate);

   public abstract void setup(Activity activity);

   public abstract void onFocus(boolean focused);

   public abstract LevelProgress createScene();

   public abstract void onMenu();

   /**
    * Marks a child as open, makes this screen its parent, activates it and installs it as the
    * host's current activity.
    */
   public void openChild(Activity activity) {
      this.childOpen = true;
      activity.parent = this;
      activity.setActive(true);
      GameHost.instance.activity = activity;
   }

   public void onResume() {
   }
}
