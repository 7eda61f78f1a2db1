package app.game;

import app.menu.ConfirmDialog;
import mojo.GameHost;
import mojo.Sprites;

public final class MenuScreen2 extends ConfirmDialog {
   public final GameController scene;

   public MenuScreen2(String[] options, GameController scene) {
      super(0, options);
      this.scene = scene;
   }

   @Override
   public final void onEnter() {
      // Only the dialog's own widgets are built: the scene stays its background.
      if (this.rootPanel == null) this.initRoot();
   }

   @Override
   public final void onBack() {
      this.scene.onChildClosed(this);
   }

   @Override
   public final void render() {
      // The scene is drawn first so the dimming sprite and the overlay are layered on top of it.
      this.scene.render();
      // dim the scene behind the dialog
      Sprites.drawSprite(-1442840576, 0.0F, 0.0F, (float)GameHost.viewportWidth, (float)GameHost.viewportHeight);
      this.rootPanel.paint();
   }
}
