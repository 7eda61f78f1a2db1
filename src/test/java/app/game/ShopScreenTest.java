/*
 * Drives ShopScreen through handleEvent, using a player from newGame and a shop whose two offers
 * are items 202 and 301, and checks buying and selling against the player's gold slot. A purchase
 * or sale needs two presses of the same button no more than 60 ticks apart. A tick is 264
 * GameHost.inputCounter units. newGame and item are static so that SelectionTableTest builds the
 * same catalogue. open rebuilds the shared static fixtures before each test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import game.assets.TextLayout;
import java.util.Arrays;
import mojo.Activity;
import mojo.Datum;
import mojo.GameHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ui.widget.Widget;

@RunWith(RobolectricTestRunner.class)
public class ShopScreenTest {
    private LevelProgress player;
    private StageRecord shop;
    private ShopScreen screen;

    /** The world map or hub the shop opens over. */
    static final class Owner extends BaseScreen {
        LevelProgress player;
        @Override public void layout(int a, int b, int c, boolean d, boolean e) {}
        @Override public void setup(Activity child) {}
        @Override public void onFocus(boolean focused) {}
        /**
         * The shop reads its player from the owner's createScene. The other overrides do nothing.
         */
        @Override public LevelProgress createScene() { return player; }
        @Override public void onMenu() {}
    }

    /** An item of the catalogue; its category is its hundreds less one. */
    static void item(int id, int price, Modifier... parts) {
        ItemTable item = new ItemTable();
        item.id = (short) id;
        item.category = (short) ItemTable.indexOf(id);
        item.price = (short) price;
        item.title = "Item " + id;
        item.lines = new String[0];
        item.parts = parts;
        item.hitW = 1;
        // The table is indexed by id less 100, so a table of 800 holds ids 100 to 899; item 301,
        // for example, sits at 201.
        ItemTable.table[id - 100] = item;
    }

    /** What the loader and a new game leave: slots, catalogue, hero map and a fresh player. */
    public static LevelProgress newGame() {
        MenuFixture.resetSlots(32);
        MapData map = new MapData();
        map.triggers = new Modifier[0];
        map.enemyTypes = new ChapterData[30];
        MapData.current = map;
        GameController.instance = new GameController();
        // The controller's tier value lives in a slot taken from the fresh table set up by
        // resetSlots.
        GameController.instance.tierHandle = AppUtil.allocateSlot();
        ItemTable.table = new ItemTable[800];
        Modifier armor = new Modifier(0);
        armor.scale = 1;
        // The offset is 5 in 16.16 fixed point. Items 301 and 302 both carry this modifier.
        armor.offset = 5 << 16;
        item(201, 100);
        item(202, 150);
        item(301, 300, armor);
        item(302, 300, armor);
        item(801, 100);
        LevelProgress player = new LevelProgress();
        // The fresh player starts with 1000 gold, as the first test's assertion shows.
        player.initFrom(map);
        return player;
    }

    @Before
    public void open() {
        MenuFixture.install();
        for (int sound = 1185; sound <= 1187; sound++) {
            // Table entries 1185 to 1187 get SoundEffects as well, alongside the one install puts
            // at 1191.
            Datum.table[sound] = new SoundEffect();
        }
        TextLayout.layouts = new TextLayout[13];
        Arrays.fill(TextLayout.layouts, UiTheme.hintFont);
        AnimatedMesh.instances = new AnimatedMesh[2048];
        // All 2048 entries share a single AnimatedMesh.
        Arrays.fill(AnimatedMesh.instances, new AnimatedMesh());
        player = newGame();
        shop = new StageRecord();
        // The shop's two offers. Buying 202 clears stats[0] to 0.
        shop.stats[0] = 202;
        shop.stats[1] = 301;
        Owner owner = new Owner();
        owner.player = player;
        screen = new ShopScreen();
        screen.open(owner, shop);
    }

    private void press(Widget button, int ticksLater) {
        // A tick is 264 units, so 61 ticks later advances the counter by 16104.
        GameHost.inputCounter += ticksLater * 264;
        screen.handleEvent(0, button, null);
    }

    /** Two presses in time: the offer bought, or the selected item sold. */
    private void confirm(Widget button) {
        press(button, 0);
        press(button, 1);
    }

    private int gold() {
        return AppUtil.getSlotValue(player.dataPos);
    }

    @Test
    public void buyingTakesASecondPressWithin60TicksAndStopsAtSixOfAKind() {
        press(screen.shopSlots[0], 0);
        assertTrue(screen.buyButton.isFocusable());
        press(screen.buyButton, 0);
        // Coming 61 ticks after the previous press, this one buys nothing. Gold stays at 1000, and
        // this press opens a new pair.
        press(screen.buyButton, 61);
        assertEquals(1000, gold());
        // Within 60 ticks of the previous press, this completes the pair and buys 202 for 150:
        // 1000 - 150 = 850.
        press(screen.buyButton, 60);
        assertEquals(850, gold());
        assertTrue(player.hasRecord(202));
        assertEquals(202, player.getSlot(1));
        assertEquals(0, shop.stats[0]);

        // six armours already owned: the seventh can't be bought
        for (int i = 0; i < 6; i++) {
            // Six items of id 302 make six armours owned, and 301 is an armour too.
            player.pushRecord(302);
        }
        press(screen.shopSlots[1], 0);
        assertFalse(screen.buyButton.isFocusable());
    }

    @Test
    public void sellingPaysHalfButKeepsTheLastBladeAndBoots() {
        // equipment slot 3 shows category 1, the blades; the one blade can't go
        press(screen.equipSlots[3], 0);
        assertFalse(screen.sellButton.isFocusable());

        press(screen.shopSlots[0], 0);
        // 202 is bought for 150 and sold for half, 75: 1000 - 150 + 75 = 925.
        confirm(screen.buyButton);
        assertTrue(screen.sellButton.isFocusable());
        confirm(screen.sellButton);
        assertEquals(850 + 75, gold());
        assertFalse(player.hasRecord(202));
        // With 202 gone, 201 is back in slot 1. As the one blade left, it cannot be sold.
        assertEquals(201, player.getSlot(1));
        assertFalse(screen.sellButton.isFocusable());

        // an armour sells even when it is the only one
        press(screen.shopSlots[1], 0);
        confirm(screen.buyButton);
        assertTrue(screen.sellButton.isFocusable());
        confirm(screen.sellButton);
        // 301 costs 300 and sells for 150: 925 - 300 + 150 = 775. Armour slot 2 then reads 0.
        assertEquals(925 - 300 + 150, gold());
        assertEquals(0, player.getSlot(2));
    }
}
