/*
 * Shows a modal equipment overlay on top of its owner screen. It holds an eight-cell equipment
 * grid, the owned items of the selected cell's category and a stats table, and when opened with a
 * StageRecord, six offers with buy and sell buttons. open() must run first: it builds the widgets
 * once, binds the player and offers, and lays everything out. After that, taps, keys and gamepad
 * input all pass through handleAction(), which splits a widget event id into an action code and a
 * slot index. Owned items are kept as recordValues XORed with player.seed, and equipment per
 * category goes through getSlot/setSlot. Every change is followed by the refresh methods that
 * rebuild highlights, info panels and the stats comparison, while buying and selling need two
 * presses before a deadline.
 */
package app.game;

import app.mesh.AnimatedMesh;
import app.util.AppUtil;
import app.util2.TextBuilder;
import com.android.billingclient.api.RectTable;
import game.assets.TextBlock;
import game.assets.TextLayout;
import game.render.ColorState;
import game.render.ColorValue;
import mojo.Activity;
import mojo.Base;
import mojo.Datum;
import mojo.Drawable;
import mojo.GameRegistry;
import mojo.GameHost;
import mojo.IntRect;
import mojo.Platform;
import mojo.Actor;
import mojo.Sprites;
import mojo.Transform;
import net.hexage.reaper.MainActivity;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.TextLabel;
import ui.widget.Widget;

/**
 * Singleton overlay reached through instance(). Its widgets are created lazily by open(), so the
 * refresh, layout and render methods all assume open() has already run once.
 */
public final class ShopScreen extends Activity {
    /**
     * Total panel width written by layoutPanels(): the sidebar width, plus the 280-pixel middle
     * column, plus the right sprite's width.
     */
    public static int panelWidth;
    public static ShopScreen instance;
    /**
     * Maps an equipment grid position (0..7) to the player's category slot. refreshEquipSlots
     * reads it forwards and moveItem searches it backwards; for example, category 4 is shown at
     * grid position 5.
     */
    public static final int[] slotOrder = {0, 5, 6, 1, 7, 4, 3, 2};
    /**
     * Scratch arrays of 44 stats shared by canUse and refreshStats. Each call overwrites both, so
     * results must be read before the next call. statsBuffer ends with the current equipment's
     * stats, statsBufferAlt with a candidate item swapped in.
     */
    public static final int[] statsBuffer = new int[44];
    public static final int[] statsBufferAlt = new int[44];
    /**
     * Upper bound on owned items of one category; refreshBuyButton disables buying once
     * countRecords reaches it.
     */
    private static final int MAX_ITEMS = 6;
    public BaseScreen owner;
    public LevelProgress player;
    public StageRecord shop;
    public boolean hasItems;
    /**
     * Last tier value seen by update(); the starting -1 forces the free-edition label to be filled
     * on the first update without a shop.
     */
    public int lastGold = -1;
    /**
     * Direction bit masks from the previous gamepad event. They are compared with the new masks so
     * that a held stick or trigger produces only one step.
     */
    public int lastPointerX;
    public int lastPointerY;
    public int lastWheel;
    /**
     * -1 when no confirmation is pending, otherwise 2 or 3 for an armed buy or sell. Any slot
     * action resets it to -1, which cancels the pending confirmation.
     */
    public int pressState;
    /**
     * Index into shopSlots of the highlighted offer, or -1 for none.
     */
    public int selectedShopSlot;
    /**
     * Clock value up to which the second buy or sell press is accepted; render() also shows the
     * confirmation warning until then.
     */
    public int pressDeadline;
    public FocusContainer rootLayer;
    public TitleLabel skillsPanel;
    public TextLabel buyButton;
    public TextLabel sellButton;
    public BlankWidget closeButton;
    public BlankWidget useButton;
    public int panelLeft;
    public int panelTop;
    public int screenW;
    public int screenH;
    public Actor panelSprite;
    public Actor backgroundSprite;
    public Actor shadowSprite;
    public Actor iconSprite;
    public TextBlock titleLabel;
    public int listX;
    public int listY;
    public TextBlock nameLabel;
    public TextBlock descLabel;
    public ScoreLabel priceBar;
    public ScoreLabel durabilityBar;
    public ScoreLabel goldLabel;
    public ScoreList statsPanel;
    public ScoreList equipPanel;
    public ScoreList shopPanel;
    public TextBlock freeEditionLabel;
    public TextBlock warningLabel;
    /**
     * Equipment grid position (0..7) whose item is shown and whose category fills the inventory
     * slots. -1 means none, and update() resets that to 4.
     */
    public int selectedSlot;
    public CursorSprite[] inventorySlots;
    public CursorSprite[] shopSlots;
    public CursorSprite[] equipSlots;
    /**
     * Panel-relative rectangles: 0-7 are the equipment grid, 8-13 the inventory, 14-19 the shop
     * offers, 20 the use button and 21 the close button. They are filled once in open() and offset
     * in layoutPanels().
     */
    public final RectTable layout;
    /**
     * Reusable scratch rectangle for layoutPanels().
     */
    public final IntRect matrix;

    public ShopScreen() {
        // holds the slot and button rectangles placed in open()
        RectTable rects = new RectTable();
        rects.rects = new short[144];
        layout = rects;
        matrix = new IntRect();
    }

    /** Returns the index of the lowest bit that differs between the masks and is set in newMask, or -1. */
    public static int firstDiffBit(int oldMask, int newMask) {
        // XOR keeps only the changed bits; when nothing changed the method returns -1 at once.
        int diff = oldMask ^ newMask;
        if (diff == 0) return -1;
        int rem = diff;
        while (rem != 0) {
            // -rem & rem isolates the lowest set bit, and bitCount(lowest - 1) turns it into its
            // index. Bits that turned off are skipped, so for old 0b0110 and new 0b1000, bits 1
            // and 2 are passed over and 3 is returned.
            int lowest = -rem & rem;
            rem &= ~lowest;
            int index = Integer.bitCount(lowest - 1);
            if ((lowest & newMask) != 0) {
                return index;
            }
        }
        return -1;
    }

    public static TextBuilder formatInt(int raw16) {
        // Writes into the shared GameHelpers.textureCache builder and returns that same object, so
        // its text is replaced by the next formatInt or formatPercent call.
        TextBuilder sb = GameHelpers.textureCache;
        sb.length = 0;
        sb.appendInt(raw16);
        return sb;
    }

    public static TextBuilder formatPercent(int fixed, int decimals) {
        // Treats the input as 16.16 fixed point and keeps tenths. 12.5 (0x0C8000) gives 125,
        // printed as 12.5% when decimals is above zero and as 12% when it is zero.
        int scaled = fixed * 10 >> 16;
        int whole = scaled / 10;
        int frac = scaled % 10;
        TextBuilder sb = GameHelpers.textureCache;
        sb.length = 0;
        sb.appendInt(whole);
        if (decimals > 0) {
            sb.pushChar('.');
            sb.appendInt(frac);
        }
        sb.pushChar('%');
        return sb;
    }

    /**
     * Opaque green when the value rose, opaque red when it fell, and a fixed neutral colour when
     * it is unchanged; refreshStats colours each stat row with it.
     */
    public static int compareColor(int oldVal, int newVal) {
        if (oldVal == newVal) return 0xFFB4B8B7;
        return newVal > oldVal ? 0xFF00FF00 : 0xFFFF0000;
    }

    public static ShopScreen instance() {
        // Created on first use and kept in the static field; every caller shares this one object
        // and its state.
        if (instance == null) instance = new ShopScreen();
        return instance;
    }

    /**
     * Returns true when equipping candidateVal in its category would raise at least one stat its
     * own modifiers touch, compared with the current equipment. An item without modifiers gives
     * false.
     */
    public static boolean canUse(LevelProgress player, int candidateVal) {
        int[] baseStats = statsBuffer;
        int[] testStats = statsBufferAlt;
        Hero.applyBaseStats(baseStats);
        Hero.applyPerkStats(player, baseStats);
        MainActivity app = Platform.activity;
        // The copy is taken after base and perk stats but before item stats, so both arrays start
        // from the same item-free stats. testStats then gets equipment only with the candidate
        // swapped in.
        System.arraycopy(baseStats, 0, testStats, 0, 44);
        Hero.applyItemStats(player, baseStats);
        int category = ItemTable.indexOf(candidateVal);
        int equipped = player.getSlot(category);
        // Equips the candidate just long enough to compute testStats, then puts the previously
        // equipped id back so the player is left as it was.
        player.setSlot(category, candidateVal);
        Hero.applyItemStats(player, testStats);
        player.setSlot(category, equipped);
        for (Modifier mod : ItemTable.byId(candidateVal).parts) {
            // Each modifier's power field serves as the stat index to compare.
            int idx = mod.power;
            if (testStats[idx] > baseStats[idx]) return true;
        }
        return false;
    }

    /** Moves an index in a grid by one step: keys 9/10 change the row, 11/12 the column. */
    public static int nextIndex(int key, int currentIdx, int columns, int rows) {
        // Example: index 1 in a 3x2 grid is row 0, column 1, and key 10 moves it to row 1, giving
        // 4. Steps are clamped at the edges, and any other key returns the index unchanged.
        int row = currentIdx / columns;
        int col = currentIdx % columns;
        switch (key) {
            case 9: row = Math.max(row - 1, 0); break;
            case 10: row = Math.min(row + 1, rows - 1); break;
            case 11: col = Math.max(col - 1, 0); break;
            case 12: col = Math.min(col + 1, columns - 1); break;
            default: break;
        }
        return row * columns + col;
    }

    @Override
    public final void update() {
        // Runs only without a shop and when the owner is the GameController. The tier label is
        // rebuilt only when the tier differs from the cached lastGold.
        if (shop == null && owner == GameController.instance) {
            int tier = GameController.instance.getTier();
            if (lastGold != tier) {
                lastGold = tier;
                if (tier != 0) {
                    // Label text and colour come from the first store item whose count equals the
                    // tier.
                    StoreScreen store = (StoreScreen) Datum.table[1238];
                    InfoPanel tierItem = null;
                    for (int i = 0; i < store.items.length; i++) {
                        InfoPanel item = store.items[i];
                        if (item.count == tier) {
                            tierItem = item;
                            break;
                        }
                    }
                    String text = tierItem.labelText;
                    freeEditionLabel.setText(16, text);
                    freeEditionLabel.setColor(tierItem.pageIndex);
                } else {
                    freeEditionLabel.setText(16, Base.NLS("FREE EDITION"));
                    freeEditionLabel.setColor(-1);
                }
            }
        }
        // Falls back to grid position 4 so the info panel and inventory have a selection.
        if (selectedSlot == -1) {
            selectedSlot = 4;
        }
        // Every panel is rebuilt on each update, starting with the equipment info.
        fillItemInfo(equipPanel, getSelectedItem());
        // In shop mode with no offer highlighted, offer 0 is highlighted again before refreshStats
        // runs, so the stats comparison includes it.
        if (shop != null && selectedShopSlot == -1) {
            selectedShopSlot = 0;
            fillItemInfo(shopPanel, shopSlots[0].target);
            refreshBuyButton();
            refreshShopSlots();
        }
        refreshStats();
        refreshEquipSlots();
        refreshInventorySlots();
        refreshSellButton();
    }

    @Override
    public final void onPause() {
        owner.onPause();
    }

    /**
     * Builds a text button that reports eventId to this screen through handleEvent. cacheKey
     * selects the LayoutParams; the button's own cacheKey starts at -1 and is later set to the
     * text colour by refreshBuyButton and refreshSellButton.
     */
    public final TextLabel createButton(String label, int eventId, int cacheKey) {
        TextLayout font = UiTheme.boldFont;
        LayoutParams style = LayoutParams.create(cacheKey, 4);
        style.paddingTop = 25;
        style.paddingRight = 20;
        style.paddingBottom = 20;
        style.paddingLeft = 20;

        TextLabel btn = new TextLabel();
        btn.eventId = eventId;
        btn.addListener(this);
        btn.setEnabled(true);
        btn.setTextWithFont(label, font);
        btn.cacheKey = -1;
        btn.alignFlags = 24;
        btn.style = style;
        return btn;
    }

    /** Stores a 100x70 slot rectangle at grid cell (col, row) with the given gaps and offset. */
    public final void placeSlot(int index, int gapX, int gapY, int offsetX, int offsetY, int col, int row) {
        // Example: placeSlot(4, 21, 31, 9, 16, 2, 1) stores x = 200 + 42 + 9 = 251 and y = 70 + 31
        // + 16 = 117.
        layout.set(index, col * 100 + (gapX * col + offsetX), row * 70 + (gapY * row + offsetY), 100, 70);
    }

    /**
     * Null when nothing is selected or the selected cell holds no item.
     */
    public final ItemTable getSelectedItem() {
        if (selectedSlot == -1) return null;
        return equipSlots[selectedSlot].target;
    }

    /**
     * Also null after the highlighted offer was bought, because its slot target is cleared.
     */
    public final ItemTable getSelectedShopItem() {
        if (selectedShopSlot == -1) return null;
        return shopSlots[selectedShopSlot].target;
    }

    /**
     * Dispatches a widget event id: the low byte is the action and the rest is the slot index,
     * matching ids built as (index << 8) + action in open(). For example, 0x304 selects equipment
     * position 3.
     */
    public final void handleAction(int eventCode) {
        // GameHelpers.scaledHeight() is the clock for the confirmation deadline, here and in
        // render().
        int now = GameHelpers.scaledHeight();
        int slotIndex = eventCode >> 8;
        int equippedId = 0;
        ItemTable result = null;
        switch (eventCode & 0xFF) {
            case 1:
                onBack();
                return;
            case 2:
                // buying needs a second press before the deadline
                if (pressState == 2 && now <= pressDeadline) {
                    // The confirmation is consumed first, so with no offer selected the next press
                    // has to arm again.
                    pressState = -1;
                    ItemTable shopItem = getSelectedShopItem();
                    if (shopItem == null) return;
                    // Pays the price from the player's gold slot, records ownership and equips the
                    // item at once in its category.
                    AppUtil.addToSlot(player.dataPos, -shopItem.price);
                    player.pushRecord(shopItem.id);
                    goldLabel.applyFlags(AppUtil.getSlotValue(player.dataPos));
                    SoundEffect.playRandomVariant(1185);
                    moveItem(shopItem.category, shopItem.id);

                    // Empties the offer that held the bought item, both in the shop data (id 0)
                    // and in its widget. getSelectedShopItem() then returns null, and the
                    // refreshes below hide the price and buy button.
                    for (int i = 0; i < 6; i++) {
                        CursorSprite slot = shopSlots[i];
                        if (slot.target == shopItem) {
                            shop.stats[i] = 0;
                            slot.setTarget(null);
                            break;
                        }
                    }

                    shopPanel.hasHeader = false;
                    shopPanel.count = 0;
                    refreshBuyButton();
                    refreshShopSlots();
                    refreshStats();
                    owner.onResume();
                    return;
                }
                // A first press, or a press after the deadline, arms the buy and allows 60 clock
                // units for the confirming press.
                pressState = 2;
                pressDeadline = GameHelpers.scaledHeight() + 60;
                return;
            case 3:
                // selling needs a second press before the deadline
                if (pressState == 3 && now <= pressDeadline) {
                    pressState = -1;
                    ItemTable inventoryItem = getSelectedItem();
                    if (inventoryItem == null) return;

                    // The refund is half the price, rounded down by integer division: a price of
                    // 75 gives 37.
                    player.addTime(inventoryItem.price * 50 / 100);

                    // drop the sold item from the owned records; the freed entry holds the encoded zero
                    LevelProgress seller = player;
                    short soldId = inventoryItem.id;
                    for (int i = 0; i < seller.slotCount; i++) {
                        int[] records = seller.recordValues;
                        // Records are stored XORed with seed; only the first matching record is
                        // removed.
                        if ((records[i] ^ seller.seed) == soldId) {
                            int count = seller.slotCount - 1;
                            seller.slotCount = count;
                            if (i != count) {
                                MainActivity app = Platform.activity;
                                // Shifts the later records down one place so the list stays
                                // contiguous; when the match is the last record nothing moves.
                                System.arraycopy(records, i + 1, records, i, count - i);
                            }
                            seller.recordValues[seller.slotCount] = seller.seed;
                            break;
                        }
                    }

                    goldLabel.applyFlags(AppUtil.getSlotValue(player.dataPos));
                    SoundEffect.playRandomVariant(1187);

                    // equip another owned item of the same category, if there is one
                    short category = inventoryItem.category;
                    LevelProgress owned = player;
                    for (int i = 0; i < owned.slotCount; i++) {
                        int itemId = owned.recordValues[i] ^ owned.seed;
                        if (ItemTable.indexOf(itemId) == category) {
                            equippedId = itemId;
                            break;
                        }
                    }
                    // When no other item of the category is owned, id 0 empties the category slot
                    // and moveItem plays no sound.
                    moveItem(category, equippedId);

                    // Both gold and the owned count changed, and the buy button depends on both.
                    if (getSelectedShopItem() != null) {
                        refreshBuyButton();
                        refreshShopSlots();
                    }

                    owner.onResume();
                    return;
                }
                // Arms the sell the same way as a buy.
                pressState = 3;
                pressDeadline = GameHelpers.scaledHeight() + 60;
                return;
            case 4: {
                // Selecting a grid cell only changes what is shown; the inventory slots then list
                // the owned items of that cell's category.
                pressState = -1;
                ItemTable inventoryItem = equipSlots[slotIndex].target;
                selectedSlot = slotIndex;
                refreshEquipSlots();
                refreshInventorySlots();
                fillItemInfo(equipPanel, inventoryItem);
                refreshSellButton();
                SoundEffect.playRandomVariant(1186);
                return;
            }
            case 5:
                pressState = -1;
                // Equips the tapped inventory item in its own category; an empty slot does
                // nothing.
                result = inventorySlots[slotIndex].target;
                if (result == null) return;
                moveItem(result.category, result.id);
                SoundEffect.playRandomVariant(1186);
                owner.onResume();
                return;
            case 6: {
                pressState = -1;
                ItemTable item = shopSlots[slotIndex].target;
                // Tapping the highlighted offer again clears the highlight and leaves result null,
                // which empties the shop info panel.
                if (slotIndex == selectedShopSlot) {
                    selectedShopSlot = -1;
                } else {
                    selectedShopSlot = slotIndex;
                    result = item;
                }
                fillItemInfo(shopPanel, result);
                refreshBuyButton();
                refreshShopSlots();
                refreshStats();
                SoundEffect.playRandomVariant(1186);
                return;
            }
            case 7:
                // Ignored unless open() found a positive getSlotValue among the player's first 30
                // slots while no shop was given.
                if (!hasItems) return;
                pressState = -1;
                GameApp.instance2.dispatchMenuEvent();
                owner.onMenu();
                return;
            case 8:
                pressState = -1;
                GameApp.instance2.dispatchMenuEvent();
                // Switches to the StoreScreen kept at Datum.table[1238], the same object update()
                // reads tier items from.
                GameApp.instance2.attachActivity((StoreScreen) Datum.table[1238]);
                return;
            default:
        }
    }

    /**
     * Equips newItemId in the category slot, then selects the grid position showing that category
     * by searching slotOrder; a category that isn't found falls back to position 0.
     */
    public final void moveItem(int slot, int newItemId) {
        int uiSlotIndex = 0;
        for (int i = 0; i < 8; i++) {
            if (slot == slotOrder[i]) {
                uiSlotIndex = i;
                break;
            }
        }
        ItemTable newItem = ItemTable.byId(newItemId);
        player.setSlot(slot, newItemId);
        selectedSlot = uiSlotIndex;
        refreshEquipSlots();
        refreshInventorySlots();
        fillItemInfo(equipPanel, newItem);
        refreshSellButton();
        refreshStats();
        if (newItemId != 0) SoundEffect.playRandomVariant(1186);
    }

    /**
     * Widgets and layout rectangles are created only on the first call. Later calls reuse them and
     * just rebind the owner, player and offers.
     */
    public final void open(BaseScreen owner, StageRecord shop) {
        if (rootLayer == null) {
            rootLayer = new FocusContainer();
            panelSprite = Actor.imageSet.getFrame(44);
            backgroundSprite = Actor.imageSet.getFrame(45);
            shadowSprite = Actor.imageSet.getFrame(46);
            iconSprite = Actor.imageSet.getFrame(43);
            nameLabel = UiTheme.hintFont.createRenderer();
            (descLabel = UiTheme.hintFont.createRenderer()).setColor(-3042986);
            (titleLabel = UiTheme.hintFont.createRenderer()).setText(0, Base.NLS("SKILLS"));
            (warningLabel = UiTheme.footerFont.createRenderer()).setText(0, Base.NLS("Press again to confirm"));
            freeEditionLabel = UiTheme.hintFont.createRenderer();

            TextLayout goldLabels = TextLayout.layouts[12];
            priceBar = new ScoreLabel(goldLabels, 2);
            durabilityBar = new ScoreLabel(goldLabels, 1);
            goldLabel = new ScoreLabel(goldLabels, 2);

            statsPanel = new ScoreList(5 * 2);
            equipPanel = new ScoreList(2 * 2);
            shopPanel = new ScoreList(2 * 2);

            BlankWidget btn = new BlankWidget();
            useButton = btn;
            btn.eventId = 7;
            btn.setEnabled(true);
            useButton.addListener(this);

            btn = new BlankWidget();
            closeButton = btn;
            btn.eventId = 8;
            btn.setEnabled(true);
            closeButton.addListener(this);

            (skillsPanel = new TitleLabel()).canvas.playFrom(1364, 0);
            skillsPanel.eventId = 1;
            skillsPanel.weight = 2;
            skillsPanel.setEnabled(true);
            skillsPanel.style = LayoutParams.EMPTY;
            skillsPanel.addListener(this);

            // Event ids carry the slot index in the high bits, so handleAction can tell which slot
            // was tapped.
            equipSlots = new CursorSprite[8];
            for (int i = 0; i < 8; i++) {
                CursorSprite btn1 = new CursorSprite();
                btn1.eventId = (i << 8) + 4;
                btn1.setEnabled(true);
                btn1.addListener(this);
                equipSlots[i] = btn1;
            }

            selectedSlot = 4;
            inventorySlots = new CursorSprite[6];
            shopSlots = new CursorSprite[6];
            for (int k = 0; k < 6; k++) {
                int i = k << 8;
                CursorSprite btn1 = new CursorSprite();
                btn1.eventId = i + 5;
                btn1.setEnabled(true);
                btn1.addListener(this);
                inventorySlots[k] = btn1;

                btn1 = new CursorSprite();
                btn1.eventId = i + 6;
                btn1.setEnabled(true);
                btn1.addListener(this);
                shopSlots[k] = btn1;
            }

            buyButton = createButton(Base.NLS("BUY"), 2, 2);
            sellButton = createButton(Base.NLS("SELL"), 3, 1);

            GameHelpers.createAttachedSprite(9, buyButton, 7);
            GameHelpers.createAttachedSprite(8, sellButton, 6);
            GameHelpers.createAttachedSprite(4, useButton, 5);

            // equipment grid, centre cell left empty
            placeSlot(0, 21, 31, 9, 16, 0, 0);
            placeSlot(1, 21, 31, 9, 16, 1, 0);
            placeSlot(2, 21, 31, 9, 16, 2, 0);
            placeSlot(3, 21, 31, 9, 16, 0, 1);
            placeSlot(4, 21, 31, 9, 16, 2, 1);
            placeSlot(5, 21, 31, 9, 16, 0, 2);
            placeSlot(6, 21, 31, 9, 16, 1, 2);
            placeSlot(7, 21, 31, 9, 16, 2, 2);

            // inventory items of the selected category
            placeSlot(8, 4, 4, 26, 348, 0, 0);
            placeSlot(9, 4, 4, 26, 348, 1, 0);
            placeSlot(10, 4, 4, 26, 348, 2, 0);
            placeSlot(11, 4, 4, 26, 348, 0, 1);
            placeSlot(12, 4, 4, 26, 348, 1, 1);
            placeSlot(13, 4, 4, 26, 348, 2, 1);

            // shop offers
            placeSlot(14, 4, 4, 127, 67, 0, 0);
            placeSlot(15, 4, 4, 127, 67, 1, 0);
            placeSlot(16, 4, 4, 127, 67, 0, 1);
            placeSlot(17, 4, 4, 127, 67, 1, 1);
            placeSlot(18, 4, 4, 127, 67, 0, 2);
            placeSlot(19, 4, 4, 127, 67, 1, 2);

            // Use and close button areas, later offset by the right column's origin.
            layout.set(20, 0, 45, 340, 170);
            layout.set(21, 0, 300, 340, 170);
        }

        this.shop = shop;
        player = owner.createScene();
        this.owner = owner;
        // hasItems is computed only without a shop; with a shop it stays false.
        hasItems = false;
        if (shop == null) {
            for (int i = 0; i < 30; i++) {
                if (player.getSlotValue(i) > 0) {
                    hasItems = true;
                    break;
                }
            }
        }

        // The layer is emptied and refilled on each open, so shop widgets appear only in shop mode
        // and the use and close buttons only outside it.
        FocusContainer layerRef = rootLayer;
        layerRef.removeAll();
        layerRef.add(goldLabel);
        layerRef.add(equipPanel);
        layerRef.add(statsPanel);
        layerRef.addAll(equipSlots);
        layerRef.addAll(inventorySlots);
        // Clears the offer highlight and any pending confirmation; update() then highlights offer
        // 0.
        selectedShopSlot = -1;
        pressState = -1;
        buyButton.visible = false;
        sellButton.visible = false;

        if (shop != null) {
            layerRef.add(durabilityBar);
            layerRef.add(sellButton);
            layerRef.add(buyButton);
            layerRef.add(priceBar);
            layerRef.add(shopPanel);
            layerRef.addAll(shopSlots);

            CursorSprite slot;
            for (int i = 0; i < 6; i++) {
                // Each shop.stats entry is an item id; 0 is what a bought offer leaves behind.
                ItemTable stat = ItemTable.byId(shop.stats[i]);
                slot = shopSlots[i];
                slot.setTarget(stat);
                // No offer starts highlighted; the gamepad handler reads visible2 to find the
                // current offer.
                slot.visible2 = false;
            }

            shopPanel.hasHeader = false;
            shopPanel.count = 0;

            nameLabel.setText(0, shop.title);
            descLabel.setText(0, shop.description);
            refreshBuyButton();
        } else {
            layerRef.add(useButton);
            layerRef.add(closeButton);
        }

        layerRef.add(skillsPanel);
        layoutPanels();
    }

    /**
     * Compares the current equipment with the same equipment plus the highlighted offer. Without
     * an offer both names point to one array, so every row gets the neutral colour.
     */
    public final void refreshStats() {
        int[] baseStats = statsBuffer;
        Hero.applyBaseStats(baseStats);
        Hero.applyPerkStats(player, baseStats);

        // Read before item stats are added, so the Endurance row shows the base-and-perk value of
        // index 2 and is never coloured.
        int baseEndurance = baseStats[2] >> 16;
        int[] testStats;
        ItemTable shopItem = getSelectedShopItem();
        if (shopItem == null) {
            Hero.applyItemStats(player, baseStats);
            testStats = baseStats;
        } else {
            // compare against the stats with the selected offer equipped
            testStats = statsBufferAlt;
            MainActivity app = Platform.activity;
            // Copied before applyItemStats so both arrays start from the same base and perk stats.
            System.arraycopy(baseStats, 0, testStats, 0, 44);
            Hero.applyItemStats(player, baseStats);
            short targetSlot = shopItem.category;
            int currentItem = player.getSlot(targetSlot);
            player.setSlot(targetSlot, shopItem.id);
            Hero.applyItemStats(player, testStats);
            player.setSlot(targetSlot, currentItem);
        }

        // Stats are 16.16 fixed point and >> 16 keeps the whole part. Speed keeps one extra digit,
        // so 1.5 shows as 15.
        int armor = testStats[0] >> 16;
        int health = testStats[2] >> 16;
        int strength = testStats[4] >> 16;
        int speed = testStats[9] * 10 >> 16;
        int blockChance = testStats[13];
        int critChance = testStats[14];
        // Scaled by 100 so formatPercent shows it as a percentage: 1.5 becomes 150%.
        int critMultiplier = testStats[15] * 100;
        int baseDamageSum = AppUtil.fixedMultiply(baseStats[3] + baseStats[4], baseStats[42]) >> 16;
        int damageSum = AppUtil.fixedMultiply(testStats[3] + testStats[4], testStats[42]) >> 16;
        int damageColor = compareColor(baseDamageSum, damageSum);

        ScoreList stats = statsPanel;
        stats.hasHeader = false;
        // addRow receives the shared formatting builder, which the next format call overwrites.
        stats.count = 0;

        stats.addRow(Base.NLS("Health"), formatInt(health), compareColor(baseStats[2], testStats[2]));
        stats.addRow(Base.NLS("Damage"), formatInt(damageSum), damageColor);
        stats.addRow(Base.NLS("Armor"), formatInt(armor), compareColor(baseStats[0], testStats[0]));
        stats.addRow(Base.NLS("Speed"), formatInt(speed), compareColor(baseStats[9], testStats[9]));
        stats.addRow(Base.NLS("Strength"), formatInt(strength), compareColor(baseStats[4], testStats[4]));
        stats.addRow(Base.NLS("Endurance"), formatInt(baseEndurance), 0xFFB4B8B7);
        stats.addRow(Base.NLS("Block Chance"), formatPercent(blockChance, 1), compareColor(baseStats[13], testStats[13]));
        stats.addRow(Base.NLS("Critical Chance"), formatPercent(critChance, 1), compareColor(baseStats[14], testStats[14]));
        stats.addRow(Base.NLS("Critical Damage"), formatPercent(critMultiplier, 0), compareColor(baseStats[15], testStats[15]));

        goldLabel.applyFlags(AppUtil.getSlotValue(player.dataPos));
    }

    /**
     * Enables buying only when gold covers the price and fewer than MAX_ITEMS of that category are
     * owned. For example, price 100 with 80 gold, or 6 owned, leaves the button visible but
     * disabled and greyed.
     */
    public final void refreshBuyButton() {
        ItemTable selectedShop = getSelectedShopItem();
        if (selectedShop == null) {
            priceBar.visible = false;
            buyButton.visible = false;
            buyButton.setEnabled(false);
            return;
        } else {
            int hasGold = selectedShop.price <= AppUtil.getSlotValue(player.dataPos) ? 1 : 0;
            int category = selectedShop.category;
            if (player.countRecords(category) >= MAX_ITEMS) hasGold = 0;

            int textColor = hasGold != 0 ? 0xFFFFFFFF : 0xFF707070;
            priceBar.applyFlags(selectedShop.price);
            priceBar.visible = true;
            buyButton.cacheKey = textColor;
            buyButton.visible = true;
            buyButton.setEnabled(hasGold != 0);
        }
    }

    /**
     * Each grid position shows the item equipped in its slotOrder category; id 0 leaves the cell
     * empty.
     */
    public final void refreshEquipSlots() {
        for (int i = 0; i < 8; i++) {
            CursorSprite slot = equipSlots[i];
            int category = slotOrder[i];
            int itemId = player.getSlot(category);
            ItemTable item = itemId == 0 ? null : ItemTable.byId(itemId);
            slot.setTarget(item);
            slot.setVisible(i == selectedSlot, item != null);
        }
    }

    /**
     * Lists the owned items of the selected cell's category in record order. With no selection the
     * category is -1, so every slot is cleared.
     */
    public final void refreshInventorySlots() {
        ItemTable selected = getSelectedItem();
        short category = selected == null ? (short) -1 : selected.category;
        int visibleCount = 0;
        int total = player.slotCount;
        for (int i = 0; i < total; i++) {
            int record = player.recordValues[i];
            int itemId = record ^ player.seed;
            ItemTable item = ItemTable.byId(itemId);
            if (item.category == category) {
                CursorSprite slot = inventorySlots[visibleCount++];
                slot.setTarget(item);
                // Highlights the entry that is the selected ItemTable object.
                slot.setVisible(selected == item, true);
            }
        }

        // Clears slots left over from a longer earlier list.
        for (int i = visibleCount; i < 6; i++) {
            inventorySlots[i].setTarget(null);
        }
    }

    /**
     * Resets the list, then writes the item title as the header and its lines as label/value
     * pairs. A null item leaves the panel empty, and an odd trailing line is ignored.
     */
    public final void fillItemInfo(ScoreList scoreList, ItemTable itemTable) {
        scoreList.hasHeader = false;
        scoreList.count = 0;
        if (itemTable == null) return;

        String name = itemTable.title;
        int column = 0;
        // Only the equipment panel wraps the title to its 268-pixel width.
        if (scoreList == equipPanel) column = 268;

        TextBlock headerBlock = scoreList.header;
        if (column > 0) name = headerBlock.source.wrapText(column, name);

        scoreList.hasHeader = true;
        headerBlock.setText(0, name);
        headerBlock.setColor(-1);
        String[] lines = itemTable.lines;
        int rowCount = lines.length / 2;
        for (int i = 0; i < rowCount; i++) {
            int idx = i * 2;
            String label = lines[idx];
            String value = lines[idx + 1];
            // Rows whose value ends with % keep offset 0; every other row is shifted by minus
            // percentWidth.
            int right = value.endsWith("%") ? 2 : 1;
            int row = scoreList.count;
            scoreList.offsets[row] = right != 2 ? -scoreList.percentWidth : 0;
            scoreList.count = row + 1;
            int cell = row * 2;
            TextBlock[] cells = scoreList.cells;
            cells[cell].setText(0, label).setColor(-3042986);
            cells[cell + 1].setText(0, value).setColor(-3042986);
        }
    }

    /**
     * Centres the panel in the viewport with a fixed height of 575. For example, a 1280x720
     * viewport with a 400-wide sidebar and 300-wide right sprite gives width 980, x 150 and y 72.
     * Called from open() and onSizeChanged(), once the widgets exist.
     */
    public final void layoutPanels() {
        screenW = GameHost.viewportWidth;
        screenH = GameHost.viewportHeight;
        int sidebarWidth = panelSprite.width;
        int panelWidth = sidebarWidth + 280 + shadowSprite.width;
        int panelX = (screenW - panelWidth) / 2;
        int panelY = (screenH - 575) / 2;
        int panelWidthWithSidebar = sidebarWidth + panelX;
        // Left edge of the right column, the origin for the shop slots and the use and close
        // buttons.
        int rightPanelX = panelWidthWithSidebar + 280;

        ShopScreen.panelWidth = panelWidth;
        panelLeft = panelX;
        panelTop = panelY;
        rootLayer.setBounds(0, 0, screenW, screenH);
        skillsPanel.setBounds(panelX + panelWidth - 60, panelY - 20, 80, 80);
        int barY = screenH - UiTheme.boldFont.lineHeight() - 20;
        priceBar.setBounds(screenW - 20, barY, 0, 0);
        durabilityBar.setBounds(20, barY, 0, 0);
        goldLabel.setBounds(panelX + 334, panelY + 343, 0, 0);

        int statsX = panelWidthWithSidebar + 6;
        int statsY = panelY + 16;
        statsPanel.setBounds(statsX, statsY, 268, 504);

        int bottomY = panelY + 348;
        equipPanel.setBounds(statsX, bottomY, 268, 172);
        int shopX = panelWidthWithSidebar + 300;
        shopPanel.setBounds(shopX, bottomY, 268, 172);

        listX = shopX;
        listY = statsY;

        RectTable layoutRef = layout;
        IntRect rect = matrix;
        // Layout rectangles are panel-relative, so each is offset by the panel origin before it is
        // applied.
        for (int i = 0; i < 8; i++) {
            CursorSprite btn = equipSlots[i];
            layoutRef.get(i, rect);
            rect.offset(panelX, panelY);
            btn.setBoundsFrom(rect);
        }

        for (int i = 0; i < 6; i++) {
            CursorSprite btn = inventorySlots[i];
            layoutRef.get(i + 8, rect);
            rect.offset(panelX, panelY);
            btn.setBoundsFrom(rect);
            btn = shopSlots[i];
            layoutRef.get(i + 14, rect);
            rect.offset(rightPanelX, panelY);
            btn.setBoundsFrom(rect);
        }

        layoutRef.get(20, rect);
        rect.offset(rightPanelX, panelY);
        useButton.setBoundsFrom(rect);
        layoutRef.get(21, rect);
        rect.offset(rightPanelX, panelY);
        closeButton.setBoundsFrom(rect);
    }

    /**
     * Selling is offered only in shop mode with a selected item. The shown amount is half the
     * price, matching the refund in handleAction.
     */
    public final void refreshSellButton() {
        ItemTable itemTable = getSelectedItem();
        boolean canSell;
        if (itemTable != null && shop != null) {
            short category = itemTable.category;
            // categories 7 and 1 can only be sold while another item of that category is owned
            canSell = category != 7 && category != 1;
            if (!canSell) {
                int count = 0;
                int total = player.slotCount;

                for (int i = 0; i < total; i++) {
                    int record = player.recordValues[i];
                    int decodedId = record ^ player.seed;
                    int decodedCategory = ItemTable.indexOf(decodedId);
                    if (decodedCategory == category) count++;
                }

                // The count includes the selected item itself, so more than one means another item
                // of that category remains.
                canSell = count > 1;
            }

            int label = canSell ? 0xFFFFFFFF : 0xFF707070;
            durabilityBar.applyFlags(itemTable.price * 50 / 100);
            durabilityBar.visible = canSell;
            sellButton.cacheKey = label;
            sellButton.visible = true;
            sellButton.setEnabled(canSell);
        } else {
            durabilityBar.visible = false;
            sellButton.visible = false;
            sellButton.setEnabled(false);
        }
    }

    /**
     * Always called after refreshBuyButton here, so buyButton.isFocusable() reflects the current
     * offer.
     */
    public final void refreshShopSlots() {
        for (int i = 0; i < 6; i++) {
            shopSlots[i].setVisible(i == selectedShopSlot, buyButton.isFocusable());
        }
    }

    @Override
    public final void onSizeChanged() {
        owner.onSizeChanged();
        layoutPanels();
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        if (source instanceof Widget) {
            // Each widget event is routed by its eventId, so widget ids and handleAction cases
            // must stay in step.
            handleAction(((Widget) source).eventId);
        }
    }

    @Override
    public final void gamepadEvent(int type, int x, int y, int[] axes) {
        sendKey(8, x, y);
        // firstDiffBit yields the index of a newly set direction bit, and that index is used
        // directly as the key code checked below.
        int newHorizontalMask = Activity.directionMask(axes[0], axes[1]);
        int horizontalKey = firstDiffBit(lastPointerX, newHorizontalMask);
        lastPointerX = newHorizontalMask;
        int newVerticalMask = Activity.directionMask(axes[2], axes[3]);
        int verticalKey = firstDiffBit(lastPointerY, newVerticalMask);
        lastPointerY = newVerticalMask;
        int current = -1;
        // The first stick pair moves within the equipment grid. Handling it returns early, so the
        // second stick and the triggers are ignored for that event and lastWheel keeps its old
        // mask.
        if (horizontalKey != -1) {
            // the 3x3 equipment grid has no slot in its centre cell
            int selected = selectedSlot;
            // Grid position to 3x3 cell: positions 4-7 shift up one to skip the empty centre.
            // Example: position 3 is cell 3 (row 1, column 0); key 12 moves to column 1, the
            // centre, so it steps on to column 2, cell 5, which maps back to position 4.
            int cell = selected < 4 ? selected : selected + 1;
            int row = cell / 3;
            int col = cell % 3;
            switch (horizontalKey) {
                case 9:
                    row = Math.max(row - 1, 0);
                    if (row == 1 && col == 1) {
                        row--;
                    }
                    break;
                case 10:
                    row = Math.min(row + 1, 2);
                    if (row == 1 && col == 1) {
                        row++;
                    }
                    break;
                case 11:
                    col = Math.max(col - 1, 0);
                    if (row == 1 && col == 1) {
                        col--;
                    }
                    break;
                case 12:
                    col = Math.min(col + 1, 2);
                    if (row == 1 && col == 1) {
                        col++;
                    }
                    break;
                default:
                    break;
            }
            int next = row * 3 + col;
            if (next >= 4) {
                next--;
            }
            if (selected != next) {
                // Moves by firing the target cell's own event, the same path as a tap.
                handleAction(equipSlots[next].eventId);
            }
            return;
        }
        // The second stick moves among the six offers as a grid of 2 columns and 3 rows, in shop
        // mode only. The highlighted offer is the first slot with visible2 set, or -1 if none.
        if (verticalKey != -1 && shop != null) {
            CursorSprite[] slots = shopSlots;
            for (int n = 0; n < slots.length; n++) {
                if (slots[n].visible2) {
                    current = n;
                    break;
                }
            }
            int next = nextIndex(verticalKey, current, 2, 3);
            if (current != next) {
                handleAction(shopSlots[next].eventId);
            }
            return;
        }
        // Trigger changes are passed to keyPressed as key codes, so they can reach the buy, sell
        // and use shortcuts.
        int newWheelMask = Activity.triggerMask(axes[4], axes[5]);
        int wheelKey = firstDiffBit(lastWheel, newWheelMask);
        lastWheel = newWheelMask;
        if (wheelKey != -1) {
            keyPressed(8, wheelKey);
        }
    }

    @Override
    public final void keyPressed(int device, int key) {
        // The highlighted inventory slot is the first with visible2 set, or -1 if none.
        CursorSprite[] slots = inventorySlots;
        int current = 0;
        while (true) {
            if (current >= slots.length) {
                current = -1;
                break;
            }
            if (slots[current].visible2) {
                break;
            }
            current++;
        }

        // Navigates the inventory as 3 columns by 2 rows; a move onto an empty slot is ignored.
        int next = nextIndex(key, current, 3, 2);
        if (current != next) {
            CursorSprite slot = inventorySlots[next];
            if (slot.target != null) {
                handleAction(slot.eventId);
            }
        }
        // Key 8 buys and key 7 sells, each only while its button is visible and focusable; key 5
        // fires the use action outside shop mode. These go through handleAction, so one key press
        // only arms the confirmation.
        if (key != 5) {
            if (key != 7) {
                if (key == 8) {
                    TextLabel buy = buyButton;
                    if (buy.visible && buy.isFocusable()) {
                        handleAction(2);
                    }
                }
            } else {
                TextLabel sell = sellButton;
                if (sell.visible && sell.isFocusable()) {
                    handleAction(3);
                }
            }
        } else if (shop == null) {
            handleAction(7);
        }
    }

    @Override
    public final void onBack() {
        owner.setup(this);
    }

    @Override
    public final void onResume() {
        owner.getClass();
    }

    @Override
    public final void render() {
        // The owner is drawn first and then dimmed by a translucent full-screen quad, so the panel
        // sits on top of it.
        owner.render();
        Sprites.drawSprite(0x70000000, 0.0F, 0.0F, GameHost.viewportWidth, GameHost.viewportHeight);
        int elapsedMs = GameHelpers.scaledHeight();
        int left = panelLeft;
        int top = panelTop;
        float panelY = top;
        panelSprite.draw(left, panelY, 0);
        int middleX = left + panelSprite.width;
        int rightX = middleX + 280;
        ColorState transform = GameHelpers.vecB;
        // Transform fields are 16.16 fixed point: scaleY 65536 is 1.0, scaleX 76458 stretches the
        // background horizontally, and the translation is the middle column's origin shifted left
        // by 16.
        transform.scaleX = 76458;
        transform.skewY = 0;
        transform.skewX = 0;
        transform.scaleY = 65536;
        transform.translateX = middleX << 16;
        transform.translateY = top << 16;
        GameRegistry.setTransform(transform);
        backgroundSprite.draw();
        if (shop != null) {
            shadowSprite.draw(rightX, panelY, 0);
            nameLabel.draw(listX, listY, 0);
            Drawable desc = descLabel;
            desc.draw(listX, nameLabel.getHeight() + listY, 0);
            if (BlankWidget.dirty2) {
                int hintSprite = UiTheme.keyMap[14];
                Drawable hint = Actor.imageSet.getFrame(hintSprite);
                hint.color = -1717986919;
                hint.draw(middleX + 507, top + 297, 20);
            }
        } else {
            if (hasItems) {
                iconSprite.draw(rightX, panelY, 0);
                AnimatedMesh arrow = AnimatedMesh.instances[817];
                // The frame comes from the clock modulo the mesh's frame count, so the animation
                // loops.
                float frame = elapsedMs % arrow.frameCount;
                int iconX = middleX + 450;
                arrow.drawAt(frame, iconX, panelTop + 268, -1);
                titleLabel.draw(iconX, panelTop + 10, 16);
            } else {
                // draw the icon with the current colour matrix, then restore the identity matrix
                ColorValue current = GameHelpers.matrixPool;
                Transform modelView = GameRegistry.modelView;
                boolean identity = current == ColorValue.IDENTITY;
                boolean wasIdentity = modelView.isIdentity;
                ColorValue saved = Transform.matrix;
                if (!wasIdentity || !identity) {
                    mojo.ShaderState.dirtyFlags |= 0x2000000;
                    modelView.isIdentity = identity;
                    saved.m00 = current.m00;
                    saved.m01 = current.m01;
                    saved.m02 = current.m02;
                    saved.m03 = current.m03;
                    saved.m10 = current.m10;
                    saved.m11 = current.m11;
                    saved.m12 = current.m12;
                    saved.m13 = current.m13;
                    saved.m20 = current.m20;
                    saved.m21 = current.m21;
                    saved.m22 = current.m22;
                    saved.m23 = current.m23;
                    saved.m30 = current.m30;
                    saved.m31 = current.m31;
                    saved.m32 = current.m32;
                    saved.m33 = current.m33;
                }

                iconSprite.draw(rightX, panelY, 0);
                Transform restored = GameRegistry.modelView;
                if (!restored.isIdentity) {
                    mojo.ShaderState.dirtyFlags |= 0x2000000;
                    restored.isIdentity = true;
                    saved.setIdentity();
                }
            }

            int centerX = iconSprite.width / 2 + rightX;
            int tierTop = panelTop;
            freeEditionLabel.draw(centerX, tierTop + 385, 24);
            int tier = GameController.instance.getTier();
            // Badges are 50 pixels apart and centred: with tier 3 the first is at centerX - 50 and
            // the others at centerX and centerX + 50. Tier 0 draws one badge of a different mesh
            // at centerX.
            int badgeX = centerX - Math.max(0, tier - 1) * 50 / 2;
            int badgeY = tierTop + 410;
            int meshId = tier == 0 ? 1382 : 1383;
            AnimatedMesh badge = AnimatedMesh.instances[meshId];
            int frame = elapsedMs % badge.frameCount;
            if (tier == 0) {
                badge.drawAt(frame, badgeX, badgeY, -1);
            } else {
                for (int i = 0; i < tier; i++) {
                    badge.drawAt(frame, badgeX, badgeY, -1);
                    badgeX += 50;
                }
            }
        }

        int deadline = pressDeadline;
        // Shown while a buy or sell is armed and the deadline has not passed. The remaining time
        // is capped at 10 before lerpInt, so the alpha changes only over the last 10 clock units.
        if (elapsedMs < deadline && pressState != -1) {
            int warningY = (GameHost.viewportHeight + panelTop + panelSprite.height) / 2;
            int alpha = AppUtil.lerpInt(0, 255, Math.min(deadline - elapsedMs, 10), 10);
            warningLabel.setColor(Drawable.withAlpha(0, alpha, 0));
            warningLabel.draw(GameHost.viewportWidth / 2, warningY, 48);
        }

        // Widgets are painted last, on top of all sprites.
        rootLayer.paint();
    }

    @Override
    public final void onPointerDown(int x, int y) {
        rootLayer.onPointerDown(x, y);
    }

    @Override
    public final void onPointerMove(int x, int y) {
        rootLayer.onPointerMove(x, y);
    }

    @Override
    public final void onPointerUp(int x, int y) {
        rootLayer.onPointerUp(x, y);
        // Only taps that no widget claimed are checked against the panel.
        if (!rootLayer.hasFocus()) {
            int localX = x - panelLeft;
            int top = panelTop;
            int localY = y - top;
            Drawable sidebar = panelSprite;
            int sidebarWidth = sidebar.width;
            int sidebarHeight = sidebar.height;
            int width = sidebarWidth + 280 + shadowSprite.width;
            // a tap outside the panel closes the screen
            if (localX <= 0 || localX >= width || localY <= 0 || localY >= sidebarHeight) {
                // Edges count as outside, and taps at or below panelTop + 520 never close; for
                // example, with panelTop 72 a tap at y 600 outside the panel is ignored.
                if (y < top + 520) {
                    onBack();
                }
            }
        }
    }

    /** Copies button bit 3 to bit 13 and bit 4 to bit 2, then clears bits 3 and 4. */
    @Override
    public final int mapGamepadButtons(int[] state, int buttons) {
        int mapped = (buttons >> 3 & 1) << 13 | buttons;
        // Example: buttons 0x18 (bits 3 and 4 set) become 0x2004.
        return (mapped | (mapped >> 4 & 1) << 2) & ~0x18;
    }
}
