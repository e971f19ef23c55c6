/*
 * Runs Google Play in-app purchases together with the game's server. pay first asks the server for
 * a prepay order, looks up the product and opens the Play billing flow with the player's uid and
 * that order id attached. The client's listener receives the result. Each purchase is checked
 * against the Play key, posted to the server, and consumed only when the server accepts it, so a
 * purchase the server has not accepted stays owned and checkOrder resends it later. Account fields
 * and server urls come from setters, and billing calls that may start while the client is
 * disconnected go through startConnect, which reuses a live connection.
 */
package com.welvaren.third.google.core;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.welvaren.third.base.interfaces.ThirdPartyPlugin;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;
import com.welvaren.third.google.core.pay.core.model.PayRequest;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.ResponseParser;
import com.welvaren.utils.business.common.CommonParams;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.HttpOptions;
import com.welvaren.utils.http.core.bean.HttpInfo;
import com.welvaren.utils.http.core.bean.HttpResult;
import com.welvaren.utils.http.core.error.HttpError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play 支付：先在游戏服务端预下单，再拉起 Play 支付，购买验签后发给服务端下单，
 * 服务端确认后才消耗；未消耗的购买由 checkOrder 补发
 */
public class GooglePurchaseImpl implements ThirdPartyPlugin {

    private static final String TAG = "GooglePurchaseImpl";

    /**
     * The application context from init; setEnterGame needs it to run checkOrder.
     */
    private Context context;
    /**
     * Created in init; startConnect fails while this is still null.
     */
    private BillingClient billingClient;
    /**
     * Set by the setup callback and cleared on service disconnect or release; while true,
     * startConnect skips reconnecting.
     */
    private boolean connected;
    /**
     * Base64 X.509 key read from keyGooglePublicKey in init; verify checks each purchase against
     * it.
     */
    private String publicKey = "";
    /**
     * accessToken, serverId, uid and clientKey are added to every server request by baseParams and
     * stay empty until their setters run.
     */
    private String accessToken = "";
    private String serverId = "";
    private String uid = "";
    private String clientKey = "";
    /**
     * Purchases that carry a prepay order id are posted here.
     */
    private String orderUrl = "";
    /**
     * The first request of pay; while it is empty every pay fails with "prepay failed: url not
     * set".
     */
    private String prePayUrl = "";
    /**
     * Purchases that carry no prepay order id are posted here instead of orderUrl.
     */
    private String promoUrl = "";
    /**
     * Extra params and headers for every server request; optional, and skipped when null.
     */
    private CommonParams commonParams;
    /** the caller of the pay in progress, answered once */
    private ResultCallback payCallback;

    /**
     * The continuation for startConnect, told whether billing is ready to use.
     */
    private interface IConnectListener {
        void onSuccess();

        void onFailed(String msg);
    }

    /** The game server's envelope: onSuccess with its data, onError for any failure. */
    private abstract static class ServerAnswer implements ResponseParser.ParseCallback {
        public abstract void onError(String msg);

        @Override
        public void onFailed(String msg, JSONObject json) {
            onError(msg);
        }

        @Override
        public void onException(Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null on.
            onError(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public boolean init(Context context, DataMap map, ResultCallback callback) {
        this.context = context.getApplicationContext();
        // A null map or a missing key gives an empty key, so later purchases fail verification and
        // are never sent to the server.
        Object key = map == null ? null : map.get("keyGooglePublicKey");
        publicKey = key == null ? "" : String.valueOf(key);
        // Ends any connection from an earlier init and clears connected before the client is
        // replaced, so startConnect then connects the new client.
        release();
        // purchasesUpdatedListener receives every purchase result from this client, including the
        // flows that launchBilling starts.
        billingClient = BillingClient.newBuilder(this.context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // The connection is started here only to log its outcome; if it fails, later calls
        // reconnect through startConnect.
        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                Ut.logBaseI(TAG, "billing connected");
            }

            @Override
            public void onFailed(String msg) {
                Ut.logBaseE(TAG, "billing connect failed: " + msg);
            }
        });
        return true;
    }

    private void startConnect(final IConnectListener listener) {
        if (billingClient == null) {
            listener.onFailed("billing client is null");
            return;
        }
        // A live connection answers at once, so callers can send every billing request through
        // here.
        if (connected) {
            listener.onSuccess();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any code other than OK counts as not connected, so the next call tries again.
                connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (connected) {
                    listener.onSuccess();
                } else {
                    listener.onFailed("setup code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; reconnecting waits for the next startConnect.
                connected = false;
            }
        });
    }

    /**
     * Prepay order at prePayUrl, then the billing flow for it. The caller hears 0 once the game
     * server accepted the order and the purchase is consumed, 2 when the player cancelled, and 1
     * for any failure.
     */
    public void pay(Context context, final PayRequest payRequest, ResultCallback callback) {
        // The billing flow needs an Activity, so an application context fails before any server
        // call.
        if (!(context instanceof Activity)) {
            if (callback != null) {
                callback.onCallback(1, "pay needs an Activity", new DataMap());
            }
            return;
        }
        final Activity activity = (Activity) context;
        // A second pay before the first finishes replaces this field, so the remaining results go
        // to the newer caller.
        payCallback = callback;
        Map<String, String> params = baseParams();
        params.put("product_id", payRequest.productId);
        params.put("role_id", payRequest.roleId);
        params.put("callback_info", payRequest.callbackInfo);
        post(prePayUrl, params, new ServerAnswer() {
            @Override
            public void onSuccess(Object data) {
                // The response data is cast to JSONObject, and its order_id field holds the prepay
                // order id, or empty when absent.
                final String orderId = Ut.getJsonString((JSONObject) data, "order_id", "");
                if (Ut.isStringEmpty(orderId)) {
                    finishPay(1, "prepay answered no order");
                    return;
                }
                queryProduct(payRequest.productId, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        if (list == null || list.isEmpty()) {
                            finishPay(1, "product not found: " + payRequest.productId);
                            return;
                        }
                        // Only one product was queried, so only the first details entry is used.
                        launchBilling(activity, list.get(0), orderId);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                finishPay(1, "prepay failed: " + msg);
            }
        });
    }

    /**
     * uid and the prepay order id are attached to the flow and come back in the purchase's account
     * identifiers, which is how sendOrder finds the order. An OK launch only means the Play screen
     * opened; the outcome comes to purchasesUpdatedListener.
     */
    private void launchBilling(Activity activity, ProductDetails details, String orderId) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .setObfuscatedAccountId(uid)
                .setObfuscatedProfileId(orderId)
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishPay(1, "launch billing failed: " + result.getResponseCode());
        }
    }

    /**
     * On OK the pending caller is detached before any sending, so each purchase in the list
     * answers that one pay's callback and a later pay cannot receive them. A cancel answers 2 and
     * any other code answers 1, both through finishPay.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int code = billingResult.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                ResultCallback callback = payCallback;
                payCallback = null;
                for (Purchase purchase : purchases) {
                    sendOrder(purchase, callback);
                }
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                finishPay(2, "user canceled");
            } else {
                finishPay(1, "billing failed: " + code);
            }
        }
    };

    /**
     * A purchase that verifies goes to orderUrl with its prepay order, or to promoUrl when it has
     * none; it is consumed once the server accepts it, else left for checkOrder.
     */
    private void sendOrder(final Purchase purchase, final ResultCallback callback) {
        // A purchase that fails verification is neither sent nor consumed, so it stays owned.
        if (!verify(purchase)) {
            Ut.logBaseE(TAG, "purchase signature does not verify: " + purchase.getOrderId());
            answer(callback, 1, "purchase signature invalid", null);
            return;
        }
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        // The prepay order id set by launchBilling, or empty when the purchase has none, which
        // sends it to promoUrl.
        String orderId = ids == null || ids.getObfuscatedProfileId() == null ? "" : ids.getObfuscatedProfileId();
        Map<String, String> params = baseParams();
        params.put("order_id", orderId);
        // Only the first product of the purchase is sent, matching the single product each flow
        // here buys.
        params.put("product_id", purchase.getProducts().get(0));
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        params.put("purchase_token", purchase.getPurchaseToken());
        post(Ut.isStringEmpty(orderId) ? promoUrl : orderUrl, params, new ServerAnswer() {
            @Override
            public void onSuccess(Object data) {
                consume(purchase, callback);
            }

            @Override
            public void onError(String msg) {
                // The purchase is left unconsumed, so the next checkOrder sends it again.
                answer(callback, 1, "order failed: " + msg, null);
            }
        });
    }

    /**
     * Because consuming comes after the server accepted the purchase, a failed consume leaves the
     * purchase owned, and checkOrder sends it to the server again.
     */
    private void consume(final Purchase purchase, final ResultCallback callback) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    DataMap result = new DataMap();
                    // The caller receives Play's order id here, not the prepay order id.
                    result.put("productId", purchase.getProducts().get(0));
                    result.put("orderId", purchase.getOrderId());
                    answer(callback, 0, "pay success", result);
                } else {
                    answer(callback, 1, "consume failed: " + billingResult.getResponseCode(), null);
                }
            }
        });
    }

    /**
     * SHA1withRSA over the purchase JSON with the game's Play licence key. Without a key nothing
     * verifies.
     */
    private boolean verify(Purchase purchase) {
        try {
            // X509EncodedKeySpec expects the decoded key bytes in SubjectPublicKeyInfo form; an
            // empty or malformed key throws and ends in the catch.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            // The signature covers the exact original JSON bytes, so any change to that text fails
            // verification.
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Ut.logBaseException(TAG, e);
            return false;
        }
    }

    /**
     * Resends every purchase that is owned and not yet consumed.
     */
    public void checkOrder(Context context) {
        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                // Only in-app products are queried. sendOrder gets a null callback, so resent
                // purchases report only to the log, and each is still consumed only after the
                // server accepts it.
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                Ut.logBaseI(TAG, "check order: " + purchases.size() + " unconsumed");
                                for (Purchase purchase : purchases) {
                                    sendOrder(purchase, null);
                                }
                            }
                        });
            }

            @Override
            public void onFailed(String msg) {
                Ut.logBaseE(TAG, "check order connect failed: " + msg);
            }
        });
    }

    /**
     * Code 0 with productId, price (formatted), priceAmountMicros and currency; 1 when the store
     * does not sell the product.
     */
    public void checkPurchaseInfo(Context context, final String productId, final ResultCallback callback) {
        queryProduct(productId, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (list == null || list.isEmpty()) {
                    answer(callback, 1, "product not found: " + productId, null);
                    return;
                }
                // Reads the one-time offer of the first result; priceAmountMicros is the price
                // times 1,000,000, e.g. a price of 0.99 becomes 990000.
                ProductDetails.OneTimePurchaseOfferDetails offer = list.get(0).getOneTimePurchaseOfferDetails();
                DataMap result = new DataMap();
                result.put("productId", productId);
                result.put("price", offer.getFormattedPrice());
                result.put("priceAmountMicros", offer.getPriceAmountMicros());
                result.put("currency", offer.getPriceCurrencyCode());
                answer(callback, 0, "query product success", result);
            }
        });
    }

    /** Connects, then asks for the product; a failed connect answers an empty list. */
    private void queryProduct(final String productId, final ProductDetailsResponseListener listener) {
        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                        .build(), listener);
            }

            @Override
            public void onFailed(String msg) {
                // A null result with a null list sends both callers, pay and checkPurchaseInfo,
                // into their "product not found" branch.
                listener.onProductDetailsResponse(null, null);
            }
        });
    }

    /**
     * Code 0 with the Play account's country under "countryCode", or 1.
     */
    public void getBillingCountryCode(Context context, final ResultCallback callback) {
        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(),
                        new BillingConfigResponseListener() {
                            @Override
                            public void onBillingConfigResponse(BillingResult billingResult, BillingConfig config) {
                                // config is checked as well, so a null config with code OK is
                                // still reported as a failure.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || config == null) {
                                    answer(callback, 1, "get billing config failed: " + billingResult.getResponseCode(), null);
                                    return;
                                }
                                DataMap result = new DataMap();
                                result.put("countryCode", config.getCountryCode());
                                answer(callback, 0, "get country code success", result);
                            }
                        });
            }

            @Override
            public void onFailed(String msg) {
                answer(callback, 1, "billing connect failed: " + msg, null);
            }
        });
    }

    /**
     * LinkedHashMap keeps insertion order, and the account fields are put after commonParams, so
     * they replace any common params with the same names.
     */
    private Map<String, String> baseParams() {
        Map<String, String> params = new LinkedHashMap<>();
        if (commonParams != null) {
            params.putAll(commonParams.getParams());
        }
        params.put("uid", uid);
        params.put("server_id", serverId);
        params.put("access_token", accessToken);
        params.put("client_key", clientKey);
        return params;
    }

    /** POSTs to the game server; a url that was never set fails at once. */
    private void post(String url, Map<String, String> params, final ServerAnswer answer) {
        if (Ut.isStringEmpty(url)) {
            answer.onError("url not set");
            return;
        }
        // Headers come from commonParams when it is set, and the params go in the POST body.
        HttpInfo info = new HttpInfo.Builder()
                .method(HttpInfo.HttpMethod.POST)
                .url(url)
                .addHead(commonParams == null ? null : commonParams.getHeaders())
                .param(params)
                .build();
        HttpHelper.getInstance().request(info, new HttpOptions() {
            @Override
            public void onSuccess(HttpResult result) {
                // ResponseParser reads the body and chooses between onSuccess and the failure
                // methods of ServerAnswer.
                ResponseParser.parse(result.getBody(), answer);
            }

            @Override
            public void onFailure(HttpError error) {
                answer.onError(error.getMessage());
            }
        });
    }

    /**
     * Takes and clears payCallback before answering, so a pay is answered at most once through
     * here and a later event finds no callback.
     */
    private void finishPay(int code, String msg) {
        ResultCallback callback = payCallback;
        payCallback = null;
        answer(callback, code, msg, null);
    }

    /**
     * Every outcome is logged, even when the callback is null, and null data becomes an empty
     * DataMap, so callers never receive null data.
     */
    private static void answer(ResultCallback callback, int code, String msg, DataMap data) {
        Ut.logBaseI(TAG, "code: " + code + ", " + msg);
        if (callback != null) {
            callback.onCallback(code, msg, data == null ? new DataMap() : data);
        }
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public void setPrePayUrl(String prePayUrl) {
        this.prePayUrl = prePayUrl;
    }

    public void setPromoUrl(String promoUrl) {
        this.promoUrl = promoUrl;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setCommonParams(CommonParams commonParams) {
        this.commonParams = commonParams;
    }

    /**
     * Entering the game resends the purchases left unconsumed, now that the player's server and
     * role are known.
     */
    public void setEnterGame(boolean isEnterGame) {
        // Before init the context is null, so nothing is resent.
        if (isEnterGame && context != null) {
            checkOrder(context);
        }
    }

    public void release() {
        // Ends the connection and clears connected; the client object is kept until init replaces
        // it.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        connected = false;
    }
}
