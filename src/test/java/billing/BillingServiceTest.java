/*
 * Tests BillingService with GameController and the store and trial screens under Robolectric.
 * While AppStore.paid is false, restores and purchases fail; while it is true, purchases set the
 * tier and come back on restore. setUp starts a new game with a fresh GameLoop and BillingService
 * and loads a product list of three tiers and a pass. frame dispatches posted events by
 * reflection, and a request needs one to three frames before its events are seen. unpay resets the
 * static AppStore.paid after each test so a paid test does not leak into the next.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.BattleScreen;
import app.game.BaseRecord;
import app.game.EntityDef;
import app.game.GameApp;
import app.game.GameController;
import app.game.InfoPanel;
import app.game.MenuFixture;
import app.game.StoreScreen;
import app.menu.PurchaseScreen;
import app.menu.TextTable;
import app.game.MapData;
import app.game.PacketVerifier;
import app.game.ShopScreenTest;
import app.game.SlotListData;
import app.game.StageRecord;
import app.game.UnitMover;
import app.util.AppUtil;
import app.util2.ByteBuffer2;
import digest.DigestEngine;
import hmac.HmacState;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.GameHost;
import mojo.GameLoop;
import mojo.Platform;
import mojo.iap.ProductListReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases and restores as GameController takes them from the store, unpaid and (here only) paid. */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    private GameController game;
    private BillingService billing;
    /**
     * Ids of the events BillingService posts, in order.
     */
    private final ArrayList<Integer> events = new ArrayList<>();

    /** The product list (record type 9) with the names the store and GameController ask for. */
    static void readProducts(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout read by ProductListReader here: a short count, then for each product the bytes 0
        // and its index, its name, and an upper-case copy of the name.
        out.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeByte(0);
            out.writeByte(i);
            out.writeUTF(names[i]);
            out.writeUTF(names[i].toUpperCase());
        }
        BitStreamReader in = new BitStreamReader(bytes.toByteArray(), 0, bytes.size());
        in.bitWords = new int[1];
        new ProductListReader().readDatum(in);
    }

    /** What the game loop does after a frame: hands the posted events to their listeners. */
    static void frame() throws Exception {
        // Both dispatch methods are not public, so they are found by name and made accessible;
        // pre-events are dispatched before post-events.
        for (String stage : new String[] {"dispatchPreEvents", "dispatchPostEvents"}) {
            Method dispatch = GameLoop.class.getDeclaredMethod(stage);
            dispatch.setAccessible(true);
            dispatch.invoke(GameHost.gameLoop);
        }
    }

    @Before
    public void setUp() throws Exception {
        ShopScreenTest.newGame();
        GameHost.gameLoop = new GameLoop();
        // Reset so no restore time left by an earlier test holds back this test's first restore
        // request.
        GameHost.nextRestoreTime = 0;
        GameApp.instance2 = new GameApp();
        readProducts("tier1", "tier2", "tier3", "pass");
        Platform.billingService = billing = new BillingService();
        billing.addListener((id, source, data) -> events.add(id));
        game = GameController.instance;
    }

    @After
    public void unpay() {
        AppStore.paid = false;
    }

    @Test
    public void unpaidPurchaseAndRestoreFailAndTheTierStays() throws Exception {
        // OPTIONS -> RESTORE PURCHASES: the store opens first, and GameController asks for the restore
        GameHost.instance.requestRestore(game, false);
        frame();
        // Two frames pass before both event 2 and event 3 are seen.
        frame();
        assertTrue(billing.isOpen());
        assertEquals("[2, 3]", events.toString());
        // within 5 minutes only a forced restore goes out
        GameHost.instance.requestRestore(game, false);
        frame();
        assertEquals(2, events.size());
        // A forced request goes out at once and adds a second 3.
        GameHost.instance.requestRestore(game, true);
        frame();
        assertEquals("[2, 3, 3]", events.toString());

        // Unpaid, the purchase posts 5 and leaves both the tier slot and the tier at 0.
        billing.requestPurchase("tier2");
        frame();
        assertEquals("[2, 3, 3, 5]", events.toString());
        assertEquals(0, AppUtil.getSlotValue(game.tierHandle));
        assertEquals(0, game.getTier());
    }

    @Test
    public void theStoreTellsOfACompletedPurchaseOnly() throws Exception {
        MenuFixture.install();
        // A minimal text table whose only string, Thanks, is what the store shows after a paid
        // purchase, as checked below.
        TextTable.offsets = new int[11];
        TextTable.strings = new String[] {"Thanks"};
        TextTable.loaded = new int[1];
        StoreScreen store = new StoreScreen();
        store.items = new InfoPanel[3];
        for (int i = 0; i < 3; i++) {
            store.items[i] = new InfoPanel();
            // Item counts run 1 to 3, and buying the second item asks for the sku tier2.
            store.items[i].count = i + 1;
        }
        store.billing = billing;
        billing.addListener(store);

        store.purchase(store.items[1]);
        assertEquals("tier2", store.pendingSku);
        assertEquals("Requesting Purchase...", store.messageBox.label);
        frame();
        frame();
        assertEquals("[5]", events.toString());
        // An unpaid purchase posts only event 5, and the message box is not made the root panel.
        assertNotSame(store.messageBox, store.rootPanel);

        AppStore.paid = true;
        store.purchase(store.items[1]);
        frame();
        frame();
        assertSame(store.messageBox, store.rootPanel);
        assertEquals("Thanks", store.messageBox.label);
    }

    @Test
    public void theTrialScreenBuysTheTrialOnlyWhenPaid() throws Exception {
        MenuFixture.install();
        readProducts("trial");
        PurchaseScreen trial = new PurchaseScreen();
        // Menu action 1 requests the trial purchase; with AppStore.paid false, it ends with
        // Purchase Failed after two frames.
        trial.handleMenuAction(1);
        assertEquals("Requesting Purchase...", trial.messageBox.label);
        frame();
        frame();
        assertEquals("Purchase Failed", trial.messageBox.label);

        AppStore.paid = true;
        trial.handleMenuAction(1);
        frame();
        frame();
        assertEquals("Thank you for your support!", trial.messageBox.label);
    }

    @Test
    public void paidTiersAndThePassUnlockAndComeBackOnRestore() throws Exception {
        AppStore.paid = true;
        // what GameController.save and GameApp.persistState need of a loaded game
        MapData map = MapData.current;
        game.playerState.initFrom(map);
        game.locations = new EntityDef[0];
        game.shops = new StageRecord[0];
        game.location = new EntityDef();
        for (int i = UnitMover.poolCount; i < UnitMover.pool.length; i++) {
            UnitMover.pool[i] = new UnitMover();
        }
        // Entries 1112 to 1114, the tier plus 1111, hold empty reward lists for tiers 1 to 3.
        Datum.table = new Datum[1116];
        for (int tier = 1; tier <= 3; tier++) {
            SlotListData rewards = new SlotListData();
            rewards.items = new BaseRecord[0];
            Datum.table[tier + 1111] = rewards;
        }
        BattleScreen.INSTANCE = new BattleScreen();
        BattleScreen.INSTANCE.stats.initFrom(map);
        // The save writer gets a 4096-byte buffer shared with its stream and a digest-backed
        // hasher, for the save GameController makes after a purchase.
        PacketVerifier save = new PacketVerifier();
        save.buffer = (byte[]) (save.stream = new ByteBuffer2(4096)).data;
        save.hasher = new HmacState();
        save.hasher.hasher = new DigestEngine();
        save.hasher.keyHash = new byte[32];
        save.hasher.innerPad = save.hasher.outerPad = new byte[64];
        GameApp.saveData = save;
        billing.addListener(game);

        billing.requestPurchase("tier2");
        frame();
        // tier2 sets tier 2; adding the pass makes the slot value 0x12 and the tier 3.
        assertEquals(2, game.getTier());
        billing.requestPurchase("pass");
        frame();
        assertEquals(0x12, AppUtil.getSlotValue(game.tierHandle));
        assertEquals(3, game.getTier());

        // a new install: the restore brings both back
        game.setTier(0, false);
        // After the tier is cleared, three frames take the restore through to the same slot value
        // 0x12.
        GameHost.instance.requestRestore(game, false);
        frame();
        frame();
        frame();
        assertEquals(0x12, AppUtil.getSlotValue(game.tierHandle));
    }
}
