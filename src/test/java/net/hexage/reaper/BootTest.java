/*
 * Boots the app under Robolectric from MainActivity's launch to the main menu, using the Start
 * helpers. The licence check finishes MainActivity and leaves a SplashActivity screen current. The
 * test waits until MainMenuScreen2 is both created and current, then destroys the activity.
 * Afterwards it inspects the loaded GameApp and Datum table entries built from the shipped assets.
 */
package net.hexage.reaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameApp;
import app.game.IntroScreen;
import app.game.MainMenuScreen2;
import app.game.MapData;
import app.game.MenuButton;
import app.game.MusicPlayer;
import app.game.StoreScreen;
import app.game.TiledBackground;
import app.menu.CarouselMenu;
import app.menu.SettingsMenu;
import app.menu.SplashActivity;
import mojo.Datum;
import mojo.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * The start runs the licence check, which finishes MainActivity here; the boot is followed
     * from there, behind the check, on the shipped assets, before the activity is destroyed.
     */
    @Test
    public void bootsBehindTheLicenceCheckToTheMainMenu() throws InterruptedException {
        // These statics can outlive earlier tests in the same run; clearing them shows this boot
        // sets them again.
        MainMenuScreen2.current = null;
        SettingsMenu.current = null;
        CarouselMenu.instance = null;
        ActivityController<MainActivity> controller = Start.launch();
        assertTrue(controller.get().isFinishing());
        assertTrue(GameHost.instance.activity instanceof SplashActivity);
        // Polls until the menu exists and is the host's current activity.
        Start.await(() -> MainMenuScreen2.current != null && GameHost.instance.activity == MainMenuScreen2.current);
        Start.destroy(controller);

        GameApp app = (GameApp) GameHost.instance;
        assertTrue(app.loaded);
        // Loading ends at stage 8, one past stage 7, which reads the save.
        assertEquals(8, app.loadStage);
        assertSame(MainMenuScreen2.current, app.activity);
        // Filled during loading: fixed indices must hold the expected classes, among them four
        // MenuButton entries in a row and two MusicPlayer entries side by side.
        Datum[] table = Datum.table;
        assertTrue(table[14] instanceof IntroScreen);
        for (int i = 591; i <= 594; i++) {
            assertTrue(table[i] instanceof MenuButton);
        }
        assertTrue(table[744] instanceof TiledBackground);
        assertTrue(table[745] instanceof MusicPlayer);
        assertTrue(table[746] instanceof MusicPlayer);
        assertTrue(table[765] instanceof MapData);
        assertTrue(table[1238] instanceof StoreScreen);
        assertNotNull(SettingsMenu.current);
        assertNotNull(CarouselMenu.instance);
    }
}
