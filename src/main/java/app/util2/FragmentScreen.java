package app.util2;

import androidx.fragment.app.a0_2;

import mojo.Screen;
import mojo.Texture;

public final class FragmentScreen extends Screen {

    public a0_2 fragmentManager;
    public Texture scene;

    /**
     * Entering runs no setup; nothing in this class reads fragmentManager or scene.
     */
    @Override
    public final void onEnter() {}
}
