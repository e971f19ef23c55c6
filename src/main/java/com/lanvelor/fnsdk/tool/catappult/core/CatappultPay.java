/*
 * Wraps the Aptoide billing client for one-time in-app products. It connects to the billing
 * service, launches purchases, hands each paid but unconsumed purchase to the pay listener as an
 * order, and consumes the purchase once that listener reports the order placed. applicationInit
 * must run first, because it builds the client that every query, launch and consume call uses;
 * init supplies the activity used for the loading dialog and error toasts. Each operation first
 * passes through startConnect, which reuses a cached connected flag, and results arrive through
 * asynchronous callbacks. A volatile flag marks a purchase UI session, open from the launch until
 * the flow ends through cancel, error, a failed order or a finished consume.
 */
package com.lanvelor.fnsdk.tool.catappult.core;

import android.app.Activity;
import android.content.Context;

import com.aptoide.sdk.billing.AptoideBillingClient;
import com.aptoide.sdk.billing.BillingFlowParams;
import com.aptoide.sdk.billing.BillingResult;
import com.aptoide.sdk.billing.ConsumeParams;
import com.aptoide.sdk.billing.ProductDetails;
import com.aptoide.sdk.billing.ProductDetailsResponseListener;
import com.aptoide.sdk.billing.Purchase;
import com.aptoide.sdk.billing.PurchasesResponseListener;
import com.aptoide.sdk.billing.PurchasesUpdatedListener;
import com.aptoide.sdk.billing.QueryProductDetailsParams;
import com.aptoide.sdk.billing.QueryProductDetailsResult;
import com.aptoide.sdk.billing.QueryPurchasesParams;
import com.aptoide.sdk.billing.listeners.AptoideBillingClientStateListener;
import com.aptoide.sdk.billing.listeners.ConsumeResponseListener;
import com.lanvelor.fnsdk.core.FNDialog;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.util.ThreadUtils;
import com.lanvelor.fnsdk.core.util.Ut;
import com.lanvelor.fnsdk.tool.catappult.core.interfaces.IConnectListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CatappultPay {
    private static final String TAG = "CatappultPay";

    /**
     * Event keys passed to EventUtils.logPayEvent, one per stage. START covers pay entry and the
     * connect outcome, LAUNCH an unconsumed purchase that blocks a new launch, and FINISH the
     * purchase result. CONSUME covers the consume result, and CHECK_ORDER each batch of purchases
     * sent as orders.
     */
    public static final String FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_START = "catappult_pay_start";
    public static final String FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_LAUNCH = "catappult_pay_launch";
    public static final String FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_FINISH = "catappult_pay_finish";
    public static final String FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_CONSUME = "catappult_pay_consume";
    public static final String FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_CHECK_ORDER = "catappult_pay_check_order";

    //线程池
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(3);

    // The billing client
    private AptoideBillingClient mBillingClient;

    /**
     * Cached connection state. It is set true only when setup reports code 0, and set false on a
     * failed setup, a disconnect or a missing client, so startConnect reconnects only while it is
     * false.
     */
    private boolean mIsConnected = false;

    private Context mApplicationContext;
    /**
     * Used by showLoading, hideLoading and the error toast. pay launches billing with its own
     * activity argument, so if init is skipped the dialog has no activity to attach to.
     */
    private Activity mActivity;
    /**
     * Receives the -1001 callback when an unconsumed purchase blocks a new pay. It also receives
     * one code-0 callback per purchase sent as an order, and that callback carries the
     * consume_listener that continues the flow.
     */
    private SsjjFNListener mPayListener;
    /** 标识是否处于“支付 UI 会话”中（成功拉起支付后为 true，结束流程时置 false） */
    private volatile boolean mBillingUiSessionActive = false;

    public void setPayListener(SsjjFNListener listener) {
        this.mPayListener = listener;
    }

    /**
     * Must run before any call that touches mBillingClient, since every query, launch and consume
     * dereferences it. mPurchaseUpdatedListener is a field initializer, so it is already set when
     * the builder receives it here. The eager connection only logs its outcome; if it fails, later
     * calls reconnect on demand.
     */
    public void applicationInit(Context applicationContext, String catappultPublicKey) {
        this.mApplicationContext = applicationContext;
        mBillingClient = AptoideBillingClient.newBuilder(mApplicationContext)
                .setListener(mPurchaseUpdatedListener)
                .setPublicKey(catappultPublicKey)
                .build();

        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "startConnect successful");
            }

            @Override
            public void onFailed(String msg) {
                LogUtil.i(TAG, "startConnect failed : " + msg);
            }
        });
    }

    /**
     * A null listener returns at once without connecting. When mIsConnected is true the listener
     * succeeds synchronously; otherwise the billing client reports the outcome later. The state
     * listener stays registered, so if the service later disconnects, this same listener's
     * onFailed runs as well, and the cleared flag makes the next call connect again.
     */
    private void startConnect(final IConnectListener listener) {
        if (listener == null) {
            return;
        }

        if (mBillingClient == null) {
            this.mIsConnected = false;
            listener.onFailed("mBillingClient is null");
            return;
        }

        if (mIsConnected) {
            LogUtil.i(TAG, "billing service has been connected");
            listener.onSuccess();
        } else {
            LogUtil.i(TAG, "billing service has not been connected, start connect");

            mBillingClient.startConnection(new AptoideBillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Any setup code other than 0 counts as a failure and is reported together
                    // with the code.
                    if (billingResult.getResponseCode() != 0) {
                        mIsConnected = false;
                        listener.onFailed("Problem setting up in-app billing: "
                                + billingResult.getResponseCode());
                    } else {
                        LogUtil.i(TAG, "Setup successful.");
                        mIsConnected = true;
                        listener.onSuccess();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    mIsConnected = false;
                    listener.onFailed("Billing service disconnected");
                }
            });
        }
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Clears the activity so the loading dialog and toast stop using it. It also closes any open
     * UI session, so isBillingUiSessionActive reads false afterwards.
     */
    public void onRelease() {
        this.mActivity = null;
        endBillingUiSession();
    }

    /**
     * 当前是否处于支付 UI 会话中。
     */
    public boolean isBillingUiSessionActive() {
        return mBillingUiSessionActive;
    }

    private void beginBillingUiSession() {
        mBillingUiSessionActive = true;
        LogUtil.i(TAG, "billing ui session begin");
    }

    /**
     * Logs and clears only while a session is open. The many paths that end a flow can therefore
     * all call it, including a consume started from checkOrder with no session open, and only the
     * first call logs.
     */
    private void endBillingUiSession() {
        if (mBillingUiSessionActive) {
            mBillingUiSessionActive = false;
            LogUtil.i(TAG, "billing ui session end");
        }
    }

    //检查并补发商品
    public void checkOrder(Activity activity) {
        // After connecting, every unconsumed inapp purchase is sent as an order with type "3". An
        // empty result or any failure is only logged, and mPayListener gets nothing.
        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                queryPurchase(new IQueryPurchaseListener() {
                    @Override
                    public void onSuccess(List<Purchase> purchaseList) {
                        sendOrder("3", purchaseList);
                        LogUtil.i("check order successful, unconsumed order size = " + purchaseList.size());
                    }

                    @Override
                    public void onEmpty() {
                        LogUtil.i("check order empty");
                    }

                    @Override
                    public void onFailed(String msg) {
                        LogUtil.e("check order failed: " + msg);
                    }
                });
            }

            @Override
            public void onFailed(String msg) {
                LogUtil.e("check order connect failed: " + msg);
            }
        });
    }

    /**
     * Queries the full inapp purchase list and passes on only the first purchase whose first
     * product id equals productId, wrapped as a one-element list. It does not connect first, so
     * callers reach it only after startConnect has succeeded.
     */
    private void queryPurchaseByProductId(final String productId, final IQueryPurchaseListener listener) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == 0) {
                    if (listener != null) {
                        if (list.isEmpty()) {
                            listener.onEmpty();
                            LogUtil.i("queryPurchaseByProductId: " + productId + " empty");
                        } else {
                            for (Purchase data : list) {
                                // Purchases listing no product are skipped, and so are later
                                // matches. For example, purchases A{p2}, B{p1}, C{p1} queried for
                                // p1 give onSuccess([B]), while no match at all ends in onEmpty,
                                // just like an empty list.
                                if (!data.getProducts().isEmpty() && data.getProducts().get(0).equals(productId)) {
                                    List<Purchase> productPurchase = new ArrayList<>();
                                    productPurchase.add(data);
                                    listener.onSuccess(productPurchase);
                                    LogUtil.i("queryPurchaseByProductId: " + productId + " successful");
                                    return;
                                }
                            }

                            listener.onEmpty();
                            LogUtil.i("queryPurchaseByProductId: " + productId + " empty");
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed("queryPurchaseByProductId: " + productId + " error, code: " + billingResult.getResponseCode());
                    }
                }
            }
        });
    }

    /**
     * Same query without filtering: a non-empty result is passed through whole. checkOrder uses it
     * to send every pending purchase, and like queryPurchaseByProductId it relies on a prior
     * startConnect.
     */
    private void queryPurchase(final IQueryPurchaseListener listener) {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == 0) {
                    if (listener != null) {
                        if (list.isEmpty()) {
                            listener.onEmpty();
                            LogUtil.i("queryPurchase purchasesResult empty");
                        } else {
                            listener.onSuccess(list);
                            LogUtil.i("queryPurchase purchasesResult successful");
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed("purchasesResult error, code: " + billingResult.getResponseCode());
                    }
                    LogUtil.i("queryPurchase purchasesResult error, code: " + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Entry point for a purchase. A null activity or product is logged as a START event and
     * returns before the loading dialog shows. Otherwise the dialog stays up until one of the exit
     * paths below, or mPurchaseUpdatedListener, hides it.
     */
    public void pay(final Activity activity, final CatappultProduct product) {
        if (activity == null) {
            LogUtil.e(TAG, "activity is null");
            EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_START, "activity is null");
            return;
        }
        if (product == null) {
            LogUtil.e(TAG, "product is null");
            EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_START, "product is null");
            return;
        }

        showLoading();

        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "Launching purchase flow.");
                EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_START, "launch purchase: " + product.toString());

                checkProductAndLaunchBilling(activity, product);
            }

            @Override
            public void onFailed(String msg) {
                hideLoading();
                LogUtil.e(TAG, "Billing service connect fail: " + msg);
                EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_START, "Billing service connect fail: " + msg);
            }
        });
    }

    /**
     * 先查未消耗：有则补单并回调 -1001，不拉起支付 UI；无则拉起 BillingFlow。
     */
    private void checkProductAndLaunchBilling(final Activity activity, final CatappultProduct product) {
        // onSuccess only sees a purchase of this same product, so a pending purchase of another
        // product does not block this one. The -1001 callback goes out first, then the pending
        // purchase is sent as an order with type "1", and no purchase UI opens.
        queryPurchaseByProductId(product.getProductId(), new IQueryPurchaseListener() {
            @Override
            public void onSuccess(List<Purchase> purchaseList) {
                hideLoading();
                EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_LAUNCH,
                        "exist unconsumed product: " + product.getProductId());
                if (mPayListener != null) {
                    mPayListener.onCallback(-1001, "unconsume product", new SsjjFNParams());
                }
                sendOrder("1", purchaseList);
            }

            @Override
            public void onEmpty() {
                // The loading dialog stays up here; launchBilling or the purchase result hides it.
                launchBilling(activity, product);
            }

            @Override
            public void onFailed(String msg) {
                // A failed query ends the attempt with no callback to mPayListener; only the
                // dialog is hidden.
                hideLoading();
            }
        });
    }

    /**
     * Looks up the product's details, then launches the purchase carrying a developer payload. The
     * catch hides the dialog on any exception thrown out of queryProductDetails.
     * queryProductDetails calls startConnect again, which succeeds at once while the flag is still
     * set.
     */
    private void launchBilling(final Activity activity, final CatappultProduct product) {
        try {
            queryProductDetails(product.getProductId(), new IProductDetailsListener() {
                @Override
                public void onSuccess(ProductDetails productDetails) {
                    // developerPayload 下单透传
                    String passThrough;
                    // A non-empty prePayUuid becomes the payload on its own; otherwise the order
                    // fields are joined with "_SSJJ_". For example, productId p1, time 123,
                    // callback cb, token t, server s1, role r1 and uid u1 give
                    // p1_123_SSJJ_cb_SSJJ_t_SSJJ_s1_SSJJ_r1_SSJJ_u1. getPrePayUuid tells the two
                    // forms apart by that separator, so a prePayUuid that itself contains "_SSJJ_"
                    // reads back as empty.
                    if (product.getPrePayUuid() != null && product.getPrePayUuid().length() > 0) {
                        passThrough = product.getPrePayUuid();
                    } else {
                        passThrough = product.getProductId() + "_"
                                + System.currentTimeMillis() + "_SSJJ_"
                                + product.getCallback() + "_SSJJ_"
                                + product.getToken() + "_SSJJ_"
                                + product.getSeverId() + "_SSJJ_"
                                + product.getRoleId() + "_SSJJ_"
                                + product.getUid();
                    }

                    BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Arrays.asList(productParams))
                            .setDeveloperPayload(passThrough)
                            .setFreeTrial(false)
                            .build();

                    // The session opens before the launch call, so isBillingUiSessionActive
                    // already reads true while the purchase UI is showing. It closes in
                    // mPurchaseUpdatedListener, or after the order and consume steps.
                    beginBillingUiSession();
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                }

                @Override
                public void onProductNotFound(String productId) {
                    // Not-found and failed lookups happen before the session opens, so only the
                    // dialog needs closing.
                    hideLoading();
                    LogUtil.e(TAG, "Failed to query product details: product not found - " + productId);
                }

                @Override
                public void onFailed(String msg) {
                    hideLoading();
                    LogUtil.e(TAG, "Failed to query product details: " + msg);
                }
            });
        } catch (Exception e) {
            hideLoading();
            LogUtil.e(TAG, "launchBilling error: " + e.getMessage());
        }
    }

    /**
     * 补单
     */
    private void sendOrder(final String type, final List<Purchase> list) {
        // Sends each purchase to mPayListener as a separate order. The type is "1" from the pay
        // flow and "3" from checkOrder, and a null list does nothing.
        if (list != null) {
            // Builds one log line from each non-null purchase: its JSON, then ", signature=", then
            // its signature, joined with "|". Two purchases therefore give J1, signature=S1|J2,
            // signature=S2.
            StringBuilder purchaseListStr = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    if (i == list.size() - 1) {
                        purchaseListStr
                                .append(list.get(i).getOriginalJson())
                                .append(", signature=")
                                .append(list.get(i).getSignature());
                    } else {
                        purchaseListStr
                                .append(list.get(i).getOriginalJson())
                                .append(", signature=")
                                .append(list.get(i).getSignature())
                                .append("|");
                    }
                }
            }

            LogUtil.i("unconsumed product list size = " + list.size() + ", list: " + purchaseListStr);
            EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_CHECK_ORDER, "unconsumed product list size = " + list.size() + ", list: " + purchaseListStr);

            // Each purchase gets its own params and its own consume_listener bound to that
            // purchase, so placing one order never consumes another. prePayUuid is the payload
            // only when the payload lacks the "_SSJJ_" separator, and productId falls back to an
            // empty string when the purchase lists none.
            for (final Purchase purchaseData : list) {
                SsjjFNParams params = new SsjjFNParams();
                params.put("pay_type", type);
                String developerPayload = purchaseData.getDeveloperPayload();
                params.put("callbackInfo", developerPayload);
                params.put("prePayUuid", getPrePayUuid(developerPayload));
                params.put("purchase_token", purchaseData.getPurchaseToken());
                String productId = "";
                if (purchaseData.getProducts() != null && !purchaseData.getProducts().isEmpty()) {
                    productId = purchaseData.getProducts().get(0);
                }
                params.put("productId", productId);
                // Whoever places the order calls this listener. Code 0 consumes this purchase; any
                // other code ends the UI session and leaves the purchase unconsumed, so a later
                // purchase query can still return it.
                params.putObj("consume_listener", new SsjjFNListener() {
                    @Override
                    public void onCallback(int code, String msg, SsjjFNParams ssjjFNParams) {
                        //下单是否成功的回调
                        if (code == 0) {
                            LogUtil.i("下单成功，进行消费");
                            consume(purchaseData);
                        } else {
                            LogUtil.i("下单失败，结束支付 UI 会话");
                            endBillingUiSession();
                        }
                    }
                });

                // With no pay listener the order is never placed, and since consume is only
                // reached through consume_listener, the purchase stays unconsumed.
                if (mPayListener != null) {
                    mPayListener.onCallback(0, "repleinshOrder", params);
                }
            }
        }
    }

    /**
     * 商品消耗
     */
    private void consume(final Purchase purchaseData) {
        // Consumes by purchase token. Success and failure are only logged, both locally and as a
        // CONSUME event, and either way the UI session ends, since consuming is the last step of
        // the flow.
        LogUtil.i("进行商品消耗");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseData.getPurchaseToken())
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                LogUtil.i(TAG, "Consumption finished. Purchase: " + purchaseToken + ", result: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    LogUtil.i("商品确认消费成功");
                    EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_CONSUME, "consume product " + purchaseData.getOriginalJson() + " success");
                } else {
                    LogUtil.e("Error while consuming token: " + purchaseToken);
                    EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_CONSUME, "consume product " + purchaseData.getOriginalJson() + "error, code:" + billingResult.getResponseCode());
                }
                endBillingUiSession();
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Receives the result of every launched purchase flow and hides the dialog first on all
     * outcomes. Code 0 with purchases sends them as orders with type "1" and leaves the session
     * open for the consume step. Code 0 with no purchases, code 1 (logged as a cancel) and any
     * other code all end the session, and other codes also toast the code when an activity is set.
     */
    private final PurchasesUpdatedListener mPurchaseUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            hideLoading();

            if (billingResult.getResponseCode() == 0) {
                EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_FINISH, "Pay successful");
                if (purchases == null || purchases.isEmpty()) {
                    endBillingUiSession();
                    return;
                }
                sendOrder("1", purchases);
            } else if (billingResult.getResponseCode() == 1) {
                EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_FINISH, "User canceled");
                LogUtil.i(TAG, "User canceled");
                endBillingUiSession();
            } else {
                EventUtils.logPayEvent(FN_CUSTOM_LOG_KEY_PAY_CATAPPULT_PAY_FINISH, "error code:" + billingResult.getResponseCode());
                LogUtil.e(TAG, "Error purchasing with response code : " + billingResult.getResponseCode());
                if (mActivity != null) {
                    Ut.toastMsg(mActivity, "Error purchasing with response code : " + billingResult.getResponseCode());
                }
                endBillingUiSession();
            }
        }
    };

    /**
     * Reads back what launchBilling stored in the payload. A null payload, or the composite form
     * containing "_SSJJ_", gives an empty string, and anything else is returned as the prePayUuid.
     * So payload abc gives abc, while p1_123_SSJJ_cb_SSJJ_t_SSJJ_s1_SSJJ_r1_SSJJ_u1 gives an empty
     * string.
     */
    private String getPrePayUuid(final String payload) {
        if (payload == null || payload.contains("_SSJJ_")) {
            return "";
        }

        return payload;
    }

    /**
     * Posts to the UI thread through ThreadUtils with mActivity. Any exception from the dialog is
     * printed and dropped, so a dialog problem does not interrupt the payment flow.
     */
    private void showLoading() {
        ThreadUtils.runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                try {
                    FNDialog.getInstance().showLoadingDialog(mActivity, "loading...", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same UI-thread posting as showLoading. Every pay exit path calls it, whether it ends before
     * the purchase UI opens or after the purchase result arrives.
     */
    private void hideLoading() {
        ThreadUtils.runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                try {
                    FNDialog.getInstance().hideLoadingDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each purchase query response reaches exactly one of these: onSuccess with a non-empty list,
     * onEmpty, or onFailed with the response code.
     */
    private interface IQueryPurchaseListener {
        void onSuccess(List<Purchase> purchaseList);

        void onEmpty();

        void onFailed(String msg);
    }

    /**
     * Outcomes of queryProductDetails: onSuccess with the first returned details,
     * onProductNotFound when the list is null or empty, and onFailed for a connect failure, a
     * nonzero code or a null result.
     */
    private interface IProductDetailsListener {
        void onSuccess(ProductDetails productDetails);

        void onProductNotFound(String productId);

        void onFailed(String msg);
    }

    /**
     * Connects first, unlike the purchase queries, so it can be called directly, as
     * queryProductCurrencyCode does. Only the first returned details are used, since the request
     * names a single inapp product.
     */
    private void queryProductDetails(final String productId, final IProductDetailsListener listener) {
        startConnect(new IConnectListener() {
            @Override
            public void onSuccess() {
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(Arrays.asList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType("inapp")
                                        .build()
                        ))
                        .build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                        if (billingResult.getResponseCode() == 0 && productDetailsResult != null) {
                            List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                                if (listener != null) {
                                    listener.onSuccess(productDetailsList.get(0));
                                }
                            } else {
                                if (listener != null) {
                                    listener.onProductNotFound(productId);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed("Response code: " + billingResult.getResponseCode());
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(String msg) {
                if (listener != null) {
                    listener.onFailed(msg);
                }
            }
        });
    }

    /**
     * 查询商品的交易货币代码（ISO 4217，如 TRY、USD）
     * 通过调用 AptoideBillingClient.queryProductDetailsAsync 异步获取商品详情，其中包含 priceCurrencyCode
     *
     * <p>回调说明：
     * <ul>
     *   <li>成功时：callback(0, successMsg, ssjjParams)，ssjjParams 中包含 hw_param_product_currency_code 字段</li>
     *   <li>失败时：callback(1, errorMsg, new SsjjFNParams())</li>
     * </ul>
     *
     * <p>使用示例：
     * <pre>
     * catappultPay.queryProductCurrencyCode("com.example.product", new SsjjFNListener() {
     *     public void onCallback(int code, String message, SsjjFNParams params) {
     *         if (code == 0) {
     *             String currencyCode = params.getString("hw_param_product_currency_code", "");
     *             // 处理获取成功的货币代码
     *         } else {
     *             // 处理失败
     *         }
     *     }
     * });
     * </pre>
     *
     * @param productId 商品ID（如 "com.example.product_name"）
     * @param callback 回调监听器，通过 code 判断成功（0）或失败（1）
     */
    public void queryProductCurrencyCode(final String productId, final SsjjFNListener callback) {
        // A null or empty id fails with code 1 without contacting the billing service.
        if (productId == null || productId.isEmpty()) {
            if (callback != null) {
                callback.onCallback(1, "get currency code failed: productId is empty", new SsjjFNParams());
            }
            LogUtil.e(TAG, "queryProductCurrencyCode: productId is empty");
            return;
        }

        LogUtil.i(TAG, "queryProductCurrencyCode: start query for productId=" + productId);

        queryProductDetails(productId, new IProductDetailsListener() {
            @Override
            public void onSuccess(ProductDetails productDetails) {
                // 从一次性购买详情中获取货币代码
                if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                    // The currency is read only from the one-time offer. A missing offer or an
                    // empty code is reported as code 1 with empty params, so callers see code 0
                    // only when hw_param_product_currency_code is set.
                    String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    if (currencyCode != null && !currencyCode.isEmpty()) {
                        SsjjFNParams result = new SsjjFNParams();
                        result.put("hw_param_product_currency_code", currencyCode);
                        if (callback != null) {
                            callback.onCallback(0, "get currency code successful", result);
                        }
                        LogUtil.i(TAG, "queryProductCurrencyCode successful: productId=" + productId + ", currency=" + currencyCode);
                    } else {
                        if (callback != null) {
                            callback.onCallback(1, "get currency code failed: currency is empty", new SsjjFNParams());
                        }
                        LogUtil.e(TAG, "queryProductCurrencyCode failed: currency is empty");
                    }
                } else {
                    if (callback != null) {
                        callback.onCallback(1, "get currency code failed: offer details is null", new SsjjFNParams());
                    }
                    LogUtil.e(TAG, "queryProductCurrencyCode failed: offer details is null");
                }
            }

            @Override
            public void onProductNotFound(String productId) {
                if (callback != null) {
                    callback.onCallback(1, "get currency code failed: product not found", new SsjjFNParams());
                }
                LogUtil.e(TAG, "queryProductCurrencyCode failed: product not found for productId=" + productId);
            }

            @Override
            public void onFailed(String msg) {
                if (callback != null) {
                    callback.onCallback(1, "get currency code failed: " + msg, new SsjjFNParams());
                }
                LogUtil.e(TAG, "queryProductCurrencyCode failed: " + msg);
            }
        });
    }

}
