/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), whose work
 * the Play Store app and Google's servers do. It sells from PlayStore, the store's side of this
 * stand-in: the billing screen answers unpaid (USER_CANCELED) unless a test's own call set a
 * payment for the next flow. Listeners are called at once, on the caller's thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private final PlayStore store;
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = PlayStore.get(context);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub's enablePendingPurchases does nothing, and build() checks neither it nor the
         * listener. Play Billing's build() throws IllegalArgumentException when the listener or
         * pending-purchase support is missing.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        store.clients.add(this);
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connected = false;
        store.clients.remove(this);
    }

    private BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    private BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onProductDetailsResponse(disconnected(), new ArrayList<ProductDetails>());
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = store.products.get(product.productId);
            if (details != null) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(ok(), found);
    }

    /**
     * Shows the billing screen for the first product. Paid, the new purchase goes to the
     * listener; otherwise the player cancels.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        if (details == null || !store.products.containsKey(details.getProductId())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable");
        }
        if (store.takePayment()) {
            List<Purchase> bought = new ArrayList<>();
            bought.add(store.buy(details.getProductId(), params.obfuscatedAccountId, params.obfuscatedProfileId));
            listener.onPurchasesUpdated(ok(), bought);
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        }
        return ok();
    }

    /** The purchases owned and not yet consumed. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!connected) {
            responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
            return;
        }
        // The params are ignored here, so every owned, unconsumed purchase comes back whatever
        // product type was asked. Play Billing returns only purchases of the queried type.
        responseListener.onQueryPurchasesResponse(ok(), store.owned());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        if (!connected) {
            responseListener.onConsumeResponse(disconnected(), params.purchaseToken);
        } else if (store.consume(params.purchaseToken)) {
            responseListener.onConsumeResponse(ok(), params.purchaseToken);
        } else {
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
                    params.purchaseToken);
        }
    }

    /** The billing country is the device's country. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        if (!connected) {
            responseListener.onBillingConfigResponse(disconnected(), null);
            return;
        }
        // Play Billing reports the country of the user's Play account, not the device locale as
        // here.
        responseListener.onBillingConfigResponse(ok(), new BillingConfig(Locale.getDefault().getCountry()));
    }

    void deliver(Purchase purchase) {
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        listener.onPurchasesUpdated(ok(), purchases);
    }
}
