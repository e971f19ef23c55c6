/*
 * Tests the Google Play purchase flow of `GoogleEntry` against a LocalServer serving the prepay,
 * order and promo endpoints, and against a PlayStore test store holding one product. A purchase
 * first posts to prepay and receives an order id. It then runs the store's purchase flow and posts
 * the purchase data and signature to the order url, which leads to consumption. `checkOrder`
 * resends purchases that are still unconsumed. `pay()` starts a purchase and waits with
 * `LocalServer.await` until the callback fills `answer`, then returns the answer's type.
 */
package com.welvaren.third.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.PlayStore;
import com.welvaren.testing.LocalServer;
import com.welvaren.testing.Views;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;
import com.welvaren.third.google.core.pay.core.model.PayRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {

    private LocalServer server;
    private Activity activity;
    private GoogleEntry entry;
    private PlayStore store;
    /**
     * Volatile because the callback may write it off the test thread while `await` polls it.
     */
    private volatile Object[] answer;
    private final ResultCallback callback = (type, message, data) -> answer = new Object[]{type, message, data};

    @Before
    public void setUp() throws Exception {
        Views.resetSingletons(GoogleEntry.class);
        // Every endpoint answers code 0; prepay returns order id `ord-1`, which later shows up
        // inside the purchase data.
        server = new LocalServer()
                .answer("/prepay", 200, "{\"code\":0,\"data\":{\"order_id\":\"ord-1\"}}")
                .answer("/order", 200, "{\"code\":0,\"data\":{}}")
                .answer("/promo", 200, "{\"code\":0,\"data\":{}}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSdkInfo info = new GoogleSdkInfo();
        info.enabled = info.usePurchase = true;
        entry = GoogleEntry.getInstance();
        entry.setSdkInfo(info);
        // The store's own public key, so the signatures it produces verify.
        entry.initPurchase(activity, PlayStore.getPublicKey());
        entry.setPrePayUrl(server.url("/prepay"));
        entry.setOrderUrl(server.url("/order"));
        entry.setPromoUrl(server.url("/promo"));
        entry.setUid("u1");
        store = PlayStore.get(activity);
        // Prices are in micros: 990000 is 0.99 USD.
        store.addProduct("gem_100", 990000, "USD");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int pay() {
        // Cleared so `await` waits for this purchase's answer, not an earlier one.
        answer = null;
        PayRequest request = new PayRequest();
        request.productId = "gem_100";
        request.roleId = "r1";
        entry.pay(activity, request, callback);
        LocalServer.await(() -> answer != null);
        return (int) answer[0];
    }

    private long logged(String msg) {
        return ShadowLog.getLogsForTag("GooglePurchaseImpl").stream().filter(l -> l.msg.endsWith(msg)).count();
    }

    @Test
    public void payPrepaysBuysSendsTheOrderAndConsumes() throws Exception {
        // Without `payNextFlow` the store flow does not complete, so the answer is type 2 and only
        // the prepay request has been sent.
        assertEquals(2, pay());
        assertEquals(1, server.requests.size());
        // The server id, access token and client key were never set, so they go out empty.
        assertTrue(server.last().body.contains("uid=u1&server_id=&access_token=&client_key=&product_id=gem_100&role_id=r1"));

        // Lets the next purchase flow complete.
        store.payNextFlow();
        assertEquals(0, pay());
        String order = server.last().body;
        assertTrue(server.last().uri.equals("/order") && order.contains("order_id=ord-1&product_id=gem_100&purchase_data="));
        assertTrue(order.contains("obfuscatedProfileId%22%3A%22ord-1") && order.contains("&signature="));
        entry.checkOrder(activity);
        // The purchase was consumed, so `checkOrder` finds none unconsumed; `logged` counts
        // messages by suffix.
        assertEquals(1, logged("check order: 0 unconsumed"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Re-initialising with an unrelated RSA key makes the store's signature fail to verify:
        // type 1, and no order post after prepay.
        entry.initPurchase(activity, Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        store.payNextFlow();
        assertEquals(1, pay());
        assertEquals("purchase signature invalid", answer[1]);
        assertEquals("/prepay", server.last().uri);
    }

    @Test
    public void checkOrderResendsUnconsumedAndPromoGoesToPromoUrl() {
        // An order reply with code 1 fails the payment with the server's message, and the purchase
        // stays unconsumed.
        server.answer("/order", 200, "{\"code\":1,\"msg\":\"busy\"}");
        store.payNextFlow();
        assertEquals(1, pay());
        assertEquals("order failed: busy", answer[1]);

        server.answer("/order", 200, "{\"code\":0,\"data\":{}}");
        // `checkOrder` resends the unconsumed purchase; once it succeeds, the second call at 570
        // finds nothing left.
        entry.checkOrder(activity);
        LocalServer.await(() -> logged("pay success") == 1);
        entry.checkOrder(activity);
        assertEquals(1, logged("check order: 0 unconsumed"));

        // A promo redeemed outside `pay` has no prepay, so it goes to the promo url with an empty
        // order id.
        store.redeemPromo("gem_100");
        LocalServer.await(() -> logged("pay success") == 2);
        assertEquals("/promo", server.last().uri);
        assertTrue(server.last().body.contains("order_id=&product_id=gem_100"));
    }

    @Test
    public void productInfoAndBillingCountry() {
        entry.checkPurchaseInfo(activity, "gem_100", callback);
        DataMap info = (DataMap) answer[2];
        assertEquals(0, answer[0]);
        assertEquals("$0.99", info.get("price"));
        assertEquals("USD", info.get("currency"));
        // The micros price comes back as a long.
        assertEquals(990000L, info.get("priceAmountMicros"));
        entry.checkPurchaseInfo(activity, "unknown", callback);
        assertEquals(1, answer[0]);

        // The billing country here follows the default locale, which is restored in `finally` so
        // later tests are unaffected.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("vi", "VN"));
        try {
            entry.getBillingCountryCode(activity, callback);
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("VN", ((DataMap) answer[2]).get("countryCode"));
    }
}
