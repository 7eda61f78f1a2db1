/*
 * Activity subclass that holds a callback and a texture; onEnter does nothing.
 */
package app.util2;

import androidx.fragment.app.PlayGamesCallback;

import mojo.Activity;
import mojo.Texture;

public final class FragmentScreen extends Activity {

    public PlayGamesCallback fragmentManager;
    public Texture scene;

    @Override
    public final void onEnter() {}
}
