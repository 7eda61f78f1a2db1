/*
 * Yes/no dialog built on SettingsMenu: readDatum reads only the entry list, the extras are a NO
 * button (action 4) and a YES button (action 3), and YES clears a host option flag before closing.
 */
package app.menu;

import app.game.UiTheme;

import mojo.Base;
import mojo.BitStreamReader;
import mojo.GameHost;

import ui.widget.FocusContainer;

public final class ConfirmMenu
  extends SettingsMenu
{
  @Override
  public final void addExtras(FocusContainer container)
  {
    String str = Base.NLS("NO");
    addButton(container, 4, str);
    addIconButton(container, 3, Base.NLS("YES"), null);
  }

  @Override
  public final void handleMenuAction(int action)
  {
    if (action != 3)
    {
      if (action != 4) {
        return;
      }
      close();
      return;
    }
    GameHost.instance.setOptionFlag(UiTheme.spacing, false);
    close();
  }

  @Override
  public final void keyPressed(int source, int key)
  {
    // Key 12 answers YES and key 11 closes as NO; other keys go to SettingsMenu.
    if (key == 12)
    {
      handleMenuAction(3);
      return;
    }
    if (key == 11)
    {
      close();
      return;
    }
    super.keyPressed(source, key);
  }

  @Override
  public final void readDatum(BitStreamReader reader)
  {
    this.dialogMode = true;
    readEntries(reader);
  }
}
