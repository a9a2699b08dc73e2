// Stand-in for the Play Billing library's BillingClient: a plain store that answers unpaid. It knows
// only the products and purchases that a test registers, and no purchase flow ever completes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    static final int OK = 0, ITEM_UNAVAILABLE = 4;
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    /** For tests only: the store offers sku at price. */
    public static void registerProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /** For tests only: the user owns sku. */
    public static void registerPurchase(String sku) {
        purchases.add(new Purchase(sku));
    }

    /** For tests only: an empty store again. */
    public static void clearStore() {
        prices.clear();
        purchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus)
            if (prices.containsKey(sku))
                found.add(new SkuDetails(sku, prices.get(sku)));
        listener.onSkuDetailsResponse(OK, found);
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(OK, new ArrayList<>(purchases));
    }

    /** Opens no store screen and completes nothing. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        System.out.println("BillingClient: purchase flow for " + params.sku + " started, never completed here");
        return prices.containsKey(params.sku) ? OK : ITEM_UNAVAILABLE;
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
