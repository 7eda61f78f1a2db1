package billing;

import mojo.iap.Product;
import mojo.iap.PurchaseService;

/**
 * The game's side of the app store. It opens the store, takes the prices of the product list from
 * it, and reports purchases and restores through PurchaseService's callbacks.
 */
public final class BillingService extends PurchaseService {
    final AppStore store = new AppStore();

    @Override
    public void open() {
        if (!store.connect()) {
            openFailed();
            return;
        }
        Product[] products = Product.getProducts();
        for (int i = 0; products != null && i < products.length; i++) {
            products[i].price = store.priceOf(products[i]);
        }
        openComplete();
    }

    @Override
    public void requestPurchase(String sku) {
        if (store.purchase(sku)) {
            purchaseCompleted(sku);
        } else {
            purchaseFailed(sku);
        }
    }

    /** Each purchase the store still holds comes back as a completed transaction. */
    @Override
    public void requestRestore(boolean force) {
        String[] owned = store.ownedSkus();
        if (owned == null) {
            restoreFailed();
            return;
        }
        for (int i = 0; i < owned.length; i++) {
            purchaseCompleted(owned[i]);
        }
        restoreComplete();
    }
}
