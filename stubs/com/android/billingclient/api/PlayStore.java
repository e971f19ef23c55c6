/*
 * The store's side of the Play Billing stand-in (no such class exists in Play Billing): the app's
 * catalogue, the purchases it owns, and the key that signs them, whose public half the game gives
 * as its Play licence key. Per application, in memory. A test's own calls list products, pay the
 * next billing flow and redeem a promo code; nothing is paid otherwise.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayStore {
    private static final Map<Context, PlayStore> STORES = new WeakHashMap<>();
    private static KeyPair keys;

    private final String packageName;
    final Map<String, ProductDetails> products = new ConcurrentHashMap<>();
    final List<BillingClient> clients = new CopyOnWriteArrayList<>();
    private final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private boolean payNextFlow;

    private PlayStore(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized PlayStore get(Context context) {
        PlayStore store = STORES.get(context.getApplicationContext());
        if (store == null) {
            store = new PlayStore(context.getPackageName());
            STORES.put(context.getApplicationContext(), store);
        }
        return store;
    }

    /** The licence key: the public key that verifies this store's purchase signatures, Base64. */
    public static String getPublicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    public void addProduct(String productId, long priceAmountMicros, String priceCurrencyCode) {
        products.put(productId, new ProductDetails(productId, priceAmountMicros, priceCurrencyCode));
    }

    /** The player pays in the next billing flow. */
    public synchronized void payNextFlow() {
        payNextFlow = true;
    }

    /** A promo code redeemed in the store: a purchase with no account or profile ids. */
    public void redeemPromo(String productId) {
        Purchase purchase = buy(productId, null, null);
        for (BillingClient client : clients) {
            client.deliver(purchase);
        }
    }

    synchronized boolean takePayment() {
        boolean pay = payNextFlow;
        payNextFlow = false;
        return pay;
    }

    Purchase buy(String productId, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            if (profileId != null) {
                json.put("obfuscatedProfileId", profileId);
            }
            String text = json.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(text.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(text, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            owned.add(purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    boolean consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return owned.remove(purchase);
            }
        }
        return false;
    }
}
