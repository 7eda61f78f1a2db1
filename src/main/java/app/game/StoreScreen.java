/*
 * Runs an in-app purchase menu. readDatum builds the item panels and an info overlay from a
 * stream, buildMenu lays them out, and onEnter refreshes prices from the product catalogue and
 * connects the billing service. purchase records pendingSku and queues this screen on the game
 * loop, whose run call makes the actual request. Billing results come back through handleEvent,
 * which matches them against pendingSku. Keys 11 and 12 move selectedIndex, and refreshSelection
 * mirrors it into the panel highlight flags. The info overlay is shown by hiding every root child
 * and attaching optionMenu; restoreMenu reverses that.
 */
package app.game;

import app.menu.MenuScreen;
import app.menu.TextTable;
import app.mesh.AnimationSet;
import app.mesh.TileMap;
import app.util.AppUtil;
import billing.BillingService;
import game.assets.TextBlock;
import game.assets.TextLayout;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.GameHost;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseTransaction;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.Widget;

public final class StoreScreen extends MenuScreen {
    public InfoPanel[] items;
    public MenuOverlay optionMenu;
    public BillingService billing;
    /**
     * Null means no purchase has been started. handleEvent uses it both to match transactions and
     * to decide what dismissing a message does.
     */
    public String pendingSku;
    /**
     * -1 means nothing is selected; the arrow keys keep the index within 0 to 2.
     */
    public int selectedIndex;

    @Override
    public final void onEnter() {
        super.onEnter();

        pendingSku = null;

        for (int i = 0; i < items.length; i++) {
            InfoPanel panel = items[i];
            Product match = null;

            // A panel's count is its key for getUpgradeSku. The caption is rewritten only when the
            // price changes, and a missing product shows empty text.
            String productName = GameController.instance.getUpgradeSku(panel.count);
            if (productName != null) {
                match = Product.findProductByName(productName);
            }

            String newPrice = match != null ? match.price : null;
            if (!Platform.stringsEqual(panel.caption, newPrice)) {
                panel.caption = newPrice;
                TextBlock captionText = panel.captionSprite;
                captionText.setText(0, (newPrice != null) ? newPrice : "");
            }
        }

        AnimationSet anim = TileMap.animations;
        int frame = TileMap.layerCache[40].getSpriteIndex(0);
        anim.updateLoadMask(1 << anim.frameSprites[frame]);

        selectedIndex = -1;
        // Gamepad mode starts on the middle panel, index 1; otherwise nothing is selected.
        if (GameApp.gamepadMode) {
            selectedIndex = 1;
        }

        refreshSelection();
        restoreRoot();

        // The service is fetched once and kept. If none is available, the screen shows a message
        // and returns without registering a listener.
        if (billing == null) {
            billing = Platform.getBillingService();
            if (billing == null) {
                showMessage(Base.NLS("Service Unavailable"), false);
                return;
            }
        }

        // A listener is added on every entry, and onExit removes it.
        billing.addListener(this);
        if (!billing.isOpen()) {
            showMessage(Base.NLS("Connecting..."), true);
            billing.open();
        }
    }

    @Override
    public final void addExtras(FocusContainer root) {
        addTitleBar(root);
        addIconButton(root, 3, Base.NLS("INFO"), null);
    }

    @Override
    public final void buildMenu(Container container) {
        MenuScreen.setGridLayout(container, 10, 0, 30, 0);

        Container itemPanel = new Container();
        itemPanel.layout = new BoxLayout2(40, 1);
        itemPanel.style = LayoutParams.create(0, 0);

        for (int i = 0; i < items.length; i++) {
            InfoPanel panel = items[i];
            panel.setEnabled(true);

            TextLayout headerFont = UiTheme.baseFont;
            TextLayout bodyFont = UiTheme.altFont;
            // The caption font is layout 11 when the viewport is taller than 600 and layout 9
            // otherwise.
            int captionFontIdx = GameHost.viewportHeight > 600 ? 11 : 9;

            TextLayout captionFont = TextLayout.layouts[captionFontIdx];
            panel.headerSprite = headerFont.createRenderer();
            // The header color comes from the int that readDatum stored in pageIndex.
            panel.headerSprite.setColor(panel.pageIndex);
            panel.footerSprite = bodyFont.createRenderer();
            panel.footerSprite.setColor(-1);
            panel.captionSprite = captionFont.createRenderer();
            panel.headerSprite.setText(16, panel.labelText);
            panel.footerSprite.setText(16, panel.detailText);

            // The panel height is the footer height plus 299, but at least 470; a 200 px footer
            // gives 499.
            panel.offsetY = Math.max(panel.footerSprite.getHeight() + 299, 470);
            // The panel index goes in the bits above the low byte and action 2 in the low byte,
            // which handleMenuAction splits apart. Index 2 gives 0x202.
            panel.eventId = i << 8 | 2;
            panel.addListener(this);
            itemPanel.add(panel);
        }

        // Equalize heights
        int maxH = 0;
        for (int i = 0; i < items.length; i++) {
            maxH = Math.max(maxH, items[i].offsetY);
        }
        for (int i = 0; i < items.length; i++) {
            items[i].offsetY = maxH;
        }

        // Option menu overlay
        MenuOverlay overlay = optionMenu;
        overlay.setEnabled(true);
        // Overlay width is 90% of the viewport, clamped with bounds 900 and 1024.
        overlay.width3 = AppUtil.clampInt(GameHost.viewportWidth * 90 / 100, 900, 1024);

        TextLayout baseLayout = UiTheme.hintFont;
        // Values switch to altFont when the hint font's line height exceeds 24.
        TextLayout detailLayout = (baseLayout.lineHeight() > 24) ? UiTheme.altFont : baseLayout;

        overlay.labelTexts = new TextBlock[overlay.labels.length];
        overlay.valueTexts = new TextBlock[overlay.labels.length];

        int posY = 0;
        for (int i = 0; i < overlay.labels.length; i++) {
            TextBlock labelText = baseLayout.createRenderer();
            labelText.setColor(overlay.iconIds[i]);
            labelText.setText(0, overlay.labels[i]);
            overlay.labelTexts[i] = labelText;
            // posY adds the same 2 px and 12 px gaps that MenuOverlay.paint uses, so height3
            // centers the column correctly.
            posY += labelText.getHeight() + 2;

            String wrapped = detailLayout.wrapText(overlay.width3, overlay.values[i]);
            TextBlock detailText = detailLayout.createRenderer();
            detailText.setColor(-1);
            detailText.setText(0, wrapped);
            overlay.valueTexts[i] = detailText;
            posY += detailText.getHeight() + 12;
        }

        overlay.height3 = posY;
        overlay.setEnabled(true);
        overlay.setBounds(0, 0, GameHost.viewportWidth, GameHost.viewportHeight);
        // Event 4 from the overlay reaches handleMenuAction, which restores the menu.
        overlay.eventId = 4;
        overlay.addListener(this);

        container.add(itemPanel);
    }

    @Override
    public final void handleMenuAction(int eventId) {
        // The low byte selects the action, and for action 2 the higher bits give the panel index.
        int action = eventId & 0xFF;
        switch (action) {
            case 1:
                close();
                break;
            case 2:
                InfoPanel item = items[eventId >> 8];
                purchase(item);
                break;
            case 3:
                MenuScreen.playClick();
                // Every current root child is hidden before the overlay is added, and restoreMenu
                // makes them all visible again.
                int childCount = rootPanel.childCount;
                for (int i = 0; i < childCount; i++) {
                    rootPanel.children[i].visible = false;
                }
                rootPanel.add(optionMenu);
                break;
            case 4:
                MenuScreen.playClick();
                restoreMenu();
                break;
        }
    }

    /**
     * pendingSku is set before the capability check. Dismissing the resulting message then returns
     * to the menu instead of finishing the screen.
     */
    public final void purchase(InfoPanel panel) {
        String productName = GameController.instance.getUpgradeSku(panel.count);
        Product product = Product.findProductByName(productName);
        if (product == null) {
            return;
        }

        pendingSku = product.sku;
        if (!billing.canMakePayments()) {
            showMessage(Base.NLS("Service Unavailable"), false);
            return;
        }

        showMessage(Base.NLS("Requesting Purchase..."), true);
        // The request itself runs later, in run on the game loop.
        GameHost.gameLoop.invokeLater(this);
    }

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        // With no purchase pending, dismissing a message, such as the one shown when onEnter finds
        // no service, finishes the screen.
        if (source == messageBox) {
            if (pendingSku != null) {
                restoreRoot();
            } else {
                finishSuper();
            }
            return;
        }

        if (source == billing) {
            switch (eventType) {
                // Billing code 1 reports the service as unavailable, 2 restores the menu and 5
                // carries a PurchaseTransaction.
                case 1:
                    showMessage(Base.NLS("Service Unavailable"), false);
                    break;
                case 2:
                    restoreRoot();
                    break;
                case 5:
                    PurchaseTransaction txn = (PurchaseTransaction) data;
                    String sku = pendingSku;
                    // Transactions for any other SKU are ignored, and pendingSku is not cleared
                    // here.
                    if (sku != null && sku.equals(txn.data)) {
                        restoreRoot();
                        if (txn.resultCode == 0) {
                            Product purchased = Product.findProductBySKU(txn.data);
                            if (purchased != null) {
                                String name = purchased.getName();
                                int tierNum = GameController.parseTier(name);
                                if (tierNum != -1) {
                                    // The parsed tier plus 8 selects the result string, so tier 2
                                    // shows string 10. No message appears when resultCode is
                                    // nonzero or the tier is -1.
                                    tierNum += 8;
                                    showMessage(TextTable.getString(tierNum, 0), false);
                                }
                            }
                        }
                    }
                    break;
            }
            return;
        }

        super.handleEvent(eventType, source, data);
    }

    @Override
    public final void keyPressed(int modifiers, int keyCode) {
        if (keyCode > 2) {
            // While the info overlay is attached, any such key closes it
            Widget topView = optionMenu;
            // The overlay counts as attached when its topmost container is a FocusContainer.
            while (topView.container != null) {
                topView = topView.container;
            }
            if (topView instanceof FocusContainer) {
                restoreMenu();
                return;
            }
        }

        switch (keyCode) {
            case 11:
                // Keys 11 and 12 move toward index 0 and index 2 respectively, and from no
                // selection both pick index 1.
                if (selectedIndex == -1) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = Math.max(selectedIndex - 1, 0);
                }
                refreshSelection();
                GameHost.instance.dispatchMenuEvent();
                break;
            case 12:
                if (selectedIndex == -1) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = Math.min(selectedIndex + 1, 2);
                }
                refreshSelection();
                GameHost.instance.dispatchMenuEvent();
                break;
            case 13:
                // Key 13 does nothing while no panel is selected.
                if (selectedIndex != -1) {
                    purchase(items[selectedIndex]);
                }
                break;
            default:
                super.keyPressed(modifiers, keyCode);
                break;
        }
    }

    public final void refreshSelection() {
        // Exactly the first three panels are touched, so items needs at least three entries.
        for (int i = 0; i < 3; i++) {
            items[i].highlighted = (i == selectedIndex);
        }
    }

    public final void restoreMenu() {
        rootPanel.remove(optionMenu);
        int childCount = rootPanel.childCount;
        for (int i = 0; i < childCount; i++) {
            rootPanel.children[i].visible = true;
        }
    }

    @Override
    public final void close() {
        // While the overlay is attached, close only removes the overlay and the screen stays open.
        Widget topView = optionMenu;
        while (topView.container != null) {
            topView = topView.container;
        }
        if (topView instanceof FocusContainer) {
            restoreMenu();
            return;
        }
        super.close();
    }

    @Override
    public final void onExit() {
        // Clearing pendingSku and the listener keeps later billing events from reaching this
        // screen.
        pendingSku = null;
        if (billing != null) {
            billing.removeListener(this);
        }
        super.onExit();
    }

    @Override
    public final void readDatum(BitStreamReader reader) {
        // The stream holds a short panel count, then per panel a byte count, two ASCII strings and
        // an int. The overlay options follow as a short count, then per option an int and two
        // ASCII strings.
        int count = reader.readShort();
        items = new InfoPanel[count];
        for (int i = 0; i < count; i++) {
            InfoPanel panel = new InfoPanel();
            panel.count = reader.readByte();
            panel.labelText = Base.NLS(reader.readAscii());
            panel.detailText = Base.NLS(reader.readAscii());
            panel.pageIndex = reader.readInt();
            items[i] = panel;
        }

        MenuOverlay overlay = new MenuOverlay();
        optionMenu = overlay;
        int optCount = reader.readShort();
        overlay.iconIds = new int[optCount];
        overlay.labels = new String[optCount];
        overlay.values = new String[optCount];
        for (int i = 0; i < optCount; i++) {
            overlay.iconIds[i] = reader.readInt();
            overlay.labels[i] = Base.NLS(reader.readAscii());
            overlay.values[i] = Base.NLS(reader.readAscii());
        }
    }

    @Override
    public final void run() {
        // The service is fetched again from Platform here rather than taken from the billing
        // field.
        BillingService svc = Platform.getBillingService();
        svc.requestPurchase(pendingSku);
    }
}
