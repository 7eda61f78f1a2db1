/*
 * Implements two dialogs, chosen by constructor. The no-argument form (kind 0) is a purchase
 * offer: readDatum loads localized lines into options, and buildMenu shows the first line over the
 * non-blank rest. Its YEP! button starts a billing request for the "trial" product, whose result
 * returns through handleEvent. The other form (kind 1) draws over a given BaseScreen and shows the
 * string passed as sku. Keep Local and Use Cloud call that screen's onFocus with false or true,
 * then setup(this), while update and render are forwarded to it.
 */
package app.menu;

import app.game.BaseScreen;
import app.game.UiTheme;
import app.util2.StringUtil;
import game.assets.TextLayout;
import mojo.Base;
import mojo.BitStreamReader;
import mojo.GameHost;
import mojo.Platform;
import mojo.Sprites;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.PurchaseTransaction;
import ui.widget.BoxLayout2;
import ui.widget.Container;
import ui.widget.FocusContainer;
import ui.widget.LayoutParams;
import ui.widget.Panel;
import ui.widget.Widget;

public final class PurchaseScreen
extends MenuScreen {
    /**
     * 0 selects the offer and 1 the overlay. Because only these two values are set, each switch's
     * default arm handles whichever kind its case does not name.
     */
    public final int kind;
    /**
     * For kind 0, the String[] of localized lines from readDatum. For kind 1, the BaseScreen drawn
     * underneath.
     */
    public Object options;
    /**
     * For kind 0, the sku of the purchase in progress, or null when there is none; onExit clears
     * it. For kind 1, the message text.
     */
    public String sku;

    public PurchaseScreen() {
        this.kind = 0;
    }

    public PurchaseScreen(BaseScreen baseScreen, String string) {
        this.kind = 1;
        this.options = baseScreen;
        this.sku = string;
        this.dialogMode = true;
    }

    private final void reset() {
    }

    @Override
    public void onEnter() {
        switch (this.kind) {
            default: {
                super.onEnter();
                return;
            }
            case 0: 
        }
        super.onEnter();
        this.restoreRoot();
    }

    @Override
    public void update() {
        switch (this.kind) {
            default: {
                super.update();
                return;
            }
            case 1: 
        }
        ((BaseScreen)this.options).update();
    }

    @Override
    public final void addExtras(FocusContainer focusContainer) {
        switch (this.kind) {
            default: {
                this.addButton(focusContainer, 2, Base.NLS("Keep Local"));
                this.addIconButton(focusContainer, 1, Base.NLS("Use Cloud"), null);
                return;
            }
            case 0: 
        }
        this.addButton(focusContainer, 2, Base.NLS("NO"));
        this.addIconButton(focusContainer, 1, Base.NLS("YEP!"), null);
    }

    @Override
    public final void buildMenu(Container container) {
        TextLayout textLayout;
        int n2;
        switch (this.kind) {
            default: {
                n2 = MenuScreen.percentOfWidth(UiTheme.margin);
                MenuScreen.setGridLayout(container, 0, n2, UiTheme.itemWidth, n2);
                container.style.alignY = 0;
                container.layout = new BoxLayout2(8, 2);
                LayoutParams layoutParams = new LayoutParams();
                layoutParams.alignX = 5;
                layoutParams.marginTop = 8;
                layoutParams.marginBottom = 8;
                textLayout = UiTheme.footerFont;
                MenuScreen.addFixedText(container, this.sku, textLayout, UiTheme.selectedIndex, layoutParams).alignFlags = 16;
                return;
            }
            case 0: 
        }
        n2 = UiTheme.barHeight;
        int n3 = MenuScreen.percentOfWidth(UiTheme.barGap);
        MenuScreen.setGridLayout(container, n2, n3, 96, n3);
        // Index 0 was the heading, so the loop starts at 1. Blank entries are skipped, so
        // {"Title", "", "Line"} yields one heading and one more row.
        n2 = 1;
        Panel panel = new Panel();
        panel.eventId = 1;
        panel.style = LayoutParams.DEFAULT;
        panel.addListener(this);
        container.add(panel);
        panel.layout = new BoxLayout2(UiTheme.iconSize, 2);
        LayoutParams layoutParams = MenuScreen.getLayout(0, 3);
        LayoutParams layoutParams2 = MenuScreen.getLayout(1, 3);
        TextLayout footerFont = UiTheme.footerFont;
        textLayout = UiTheme.baseFont;
        MenuScreen.addText(panel, ((String[])this.options)[0], textLayout, UiTheme.outlineColor, layoutParams);
        while (n2 < ((String[])this.options).length) {
            String string = ((String[])this.options)[n2];
            if (!StringUtil.isBlank(string)) {
                MenuScreen.addFixedText(panel, string, footerFont, UiTheme.hoverColor, layoutParams2);
            }
            ++n2;
        }
    }

    @Override
    public void handleMenuAction(int n2) {
        switch (this.kind) {
            default: {
                return;
            }
            case 0: 
        }
        // Only the low byte counts: 2 closes, 1 starts a purchase, and anything else does nothing.
        n2 &= 255;
        if (n2 != 2) {
            if (n2 == 1) {
                Product product = Product.findProductByName("trial");
                PurchaseService purchaseService = Platform.getBillingService();
                // Without the trial product, a billing service, or permission to pay, only the
                // unavailable message is shown and nothing is requested.
                if (product == null || purchaseService == null || !purchaseService.canMakePayments()) {
                    this.showMessage(Base.NLS("Service Unavailable"), false);
                    return;
                }
                // The busy message is shown and sku is stored first. The request itself runs later
                // on the game loop through run(). ensureListener lets the service report back to
                // handleEvent.
                this.showMessage(Base.NLS("Requesting Purchase..."), true);
                this.sku = product.sku;
                purchaseService.ensureListener(this);
                GameHost.gameLoop.invokeLater(this);
            }
            return;
        }
        this.close();
    }

    @Override
    public final void handleEvent(int n2, Object object, Object object2) {
        BaseScreen baseScreen;
        switch (this.kind) {
            default: {
                int eventId = ((Widget)object).eventId;
                if (eventId == 2) {
                    MenuScreen.playClick();
                    baseScreen = (BaseScreen)this.options;
                    baseScreen.onFocus(false);
                    baseScreen.setup(this);
                } else if (eventId == 1) {
                    MenuScreen.playClick();
                    baseScreen = (BaseScreen)this.options;
                    baseScreen.onFocus(true);
                    baseScreen.setup(this);
                }
                return;
            }
            case 0: 
        }
        if (object == this.messageBox) {
            this.restoreRoot();
            return;
        }
        // Only event 5 with a transaction whose data is "trial" is acted on. resultCode 0 counts
        // as success and clears option flag 0.
        if (object instanceof PurchaseService) {
            if (n2 == 5) {
                PurchaseTransaction purchaseTransaction = (PurchaseTransaction)object2;
                if ("trial".equals(purchaseTransaction.data)) {
                    int n3 = purchaseTransaction.resultCode == 0 ? 1 : 0;
                    if (n3 != 0) {
                        GameHost.instance.setOptionFlag(0, false);
                    }
                    // sku is null after onExit, so a result that arrives once the screen is left
                    // still updates the flag but shows no message.
                    if (this.sku != null) {
                        if (n3 != 0) {
                            this.showMessage(Base.NLS("Thank you for your support!"), false);
                            return;
                        }
                        this.showMessage(Base.NLS("Purchase Failed"), false);
                    }
                }
            }
            return;
        }
        super.handleEvent(n2, object, object2);
    }

    @Override
    public void keyPressed(int n2, int n3) {
        BaseScreen baseScreen;
        switch (this.kind) {
            default: {
                super.keyPressed(n2, n3);
                return;
            }
            case 1: {
                // Key codes 13 and 12 act like Use Cloud and 11 like Keep Local, matching the
                // button handlers above; other keys go to the base class.
                if (n3 != 13 && n3 != 12) {
                    if (n3 == 11) {
                        MenuScreen.playClick();
                        baseScreen = (BaseScreen)this.options;
                        baseScreen.onFocus(false);
                        baseScreen.setup(this);
                    } else {
                        super.keyPressed(n2, n3);
                    }
                } else {
                    MenuScreen.playClick();
                    baseScreen = (BaseScreen)this.options;
                    baseScreen.onFocus(true);
                    baseScreen.setup(this);
                }
                return;
            }
        }
    }

    @Override
    public void close() {
        // For kind 1, close does nothing, so a close request does not take the base path; only the
        // two choice handlers act.
        switch (this.kind) {
            default: {
                super.close();
                return;
            }
            case 1: 
        }
    }

    @Override
    public void onExit() {
        switch (this.kind) {
            default: {
                super.onExit();
                return;
            }
            case 0: 
        }
        // Clearing sku keeps a late purchase result from showing its message.
        this.sku = null;
        super.onExit();
    }

    @Override
    public void readDatum(BitStreamReader bitStreamReader) {
        switch (this.kind) {
            default: {
                return;
            }
            case 0: 
        }
        // Reading marks the screen as a dialog and passes the read strings through NLS.
        this.dialogMode = true;
        this.options = Base.NLS(bitStreamReader.readStrings());
    }

    @Override
    public void run() {
        switch (this.kind) {
            default: {
                super.run();
                return;
            }
            case 0: 
        }
        // Runs when the game loop reaches the invokeLater from handleMenuAction, using the sku
        // stored there.
        Platform.getBillingService().requestPurchase(this.sku);
    }

    @Override
    public void render() {
        switch (this.kind) {
            default: {
                super.render();
                return;
            }
            case 1: 
        }
        ((BaseScreen)this.options).render();
        Sprites.drawSprite(-1442840576, 0.0f, 0.0f, GameHost.viewportWidth, GameHost.viewportHeight);
        this.rootPanel.paint();
    }
}
