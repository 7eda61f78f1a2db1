package billing;

import java.util.ArrayList;

import mojo.iap.Product;

/**
 * Stand-in for the app store's billing service: not rebuilt here. It connects, prices every
 * product, and answers each purchase and restore as unpaid. Only a test (in this package) may set
 * paid; then purchases go through and a restore returns them.
 */
final class AppStore {
    static boolean paid;

    private static final String[] PRICES = { "$0.99", "$1.99", "$2.99", "$4.99" };

    private final ArrayList<String> owned = new ArrayList<>();

    boolean connect() {
        return true;
    }

    String priceOf(Product product) {
        return PRICES[Math.min(Math.max(product.tier, 0), PRICES.length - 1)];
    }

    boolean purchase(String sku) {
        if (!paid) {
            return false;
        }
        if (!owned.contains(sku)) {
            owned.add(sku);
        }
        return true;
    }

    /** null: the store refuses the restore. */
    String[] ownedSkus() {
        return paid ? owned.toArray(new String[0]) : null;
    }
}
