/*
 * Single access point to Google services: login, Play Games (PGS), Firebase events, Firebase push,
 * Play Billing and Integrity. The constructor builds each feature's implementation once, and only
 * when that feature's library is present. Every public call is checked by the matching isUseX gate
 * before it is forwarded with a cast to the concrete class. A gate passes only when the
 * implementation exists and the SDK config enables both the module and that feature. Callers get
 * the single instance, initialise each feature with its initX method, and for login register a
 * callback before calling login or passing activity results.
 */
package com.welvaren.third.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welvaren.third.base.BaseEntry;
import com.welvaren.third.base.interfaces.IEvent;
import com.welvaren.third.base.interfaces.ILogin;
import com.welvaren.third.base.interfaces.ThirdPartyPlugin;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;
import com.welvaren.third.google.core.GoogleEventImpl;
import com.welvaren.third.google.core.GoogleIntegrityImpl;
import com.welvaren.third.google.core.GoogleLoginImpl;
import com.welvaren.third.google.core.GooglePGSImpl;
import com.welvaren.third.google.core.GooglePurchaseImpl;
import com.welvaren.third.google.core.GooglePushImpl;
import com.welvaren.third.google.core.pay.core.model.PayRequest;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.common.CommonParams;

/**
 * Google模块的入口类
 */
public class GoogleEntry extends BaseEntry {

    private static volatile GoogleEntry instance;
    /**
     * Each implementation stays null when its library flag or class probe was false at
     * construction; the isUseX gates test for null first, so forwarding calls never reach a
     * missing implementation.
     */
    private ILogin loginImpl;
    /**
     * Shared by login and onActivityResult; only setLoginCallback writes it, and it skips null, so
     * once set it can be replaced but not cleared.
     */
    private ResultCallback loginCallback;
    private IEvent eventImpl;
    private ThirdPartyPlugin purchaseImpl;
    private ThirdPartyPlugin pushImpl;
    private ThirdPartyPlugin integrityImpl;
    private ThirdPartyPlugin pgsImpl;

    // Google登录配置参数
    private String webClientId = "";
    /**
     * Both ids start as empty strings and setGoogleClientIds turns null into empty, so the getters
     * never return null.
     */
    private String androidClientId = "";

    /**
     * Private so instances come only from getInstance. Integrity and PGS are detected by looking
     * up a class at run time, while the other four use flags inherited from the base class.
     */
    private GoogleEntry() {
        if (hasEventLibs) {
            eventImpl = new GoogleEventImpl();
        }
        if (hasLoginLibs) {
            loginImpl = new GoogleLoginImpl();
        }
        if (hasPurchaseLibs) {
            purchaseImpl = new GooglePurchaseImpl();
        }
        if (hasPushLibs) {
            pushImpl = new GooglePushImpl();
        }
        if (hasIntergrityLib()) {
            integrityImpl = new GoogleIntegrityImpl();
        }
        if (hasPGSLib()) {
            pgsImpl = new GooglePGSImpl();
        }
    }

    /**
     * Creates the single instance on first use. The inner check stops two threads that both passed
     * the outer check from each building one; volatile keeps a half-built instance from being seen.
     */
    public static GoogleEntry getInstance() {
        if (instance == null) {
            synchronized (GoogleEntry.class) {
                if (instance == null) {
                    instance = new GoogleEntry();
                }
            }
        }
        return instance;
    }

    /**
     * Fixed capability answers: push, event, login and purchase report true; social, ad and
     * customer service report false.
     */
    @Override
    public boolean hasSocialLibs() {
        return false;
    }

    @Override
    public boolean hasPushLibs() {
        return true;
    }

    @Override
    public boolean hasAdLibs() {
        return false;
    }

    @Override
    public boolean hasEventLibs() {
        return true;
    }

    @Override
    public boolean hasLoginLibs() {
        return true;
    }

    @Override
    public boolean hasPurchaseLibs() {
        return true;
    }

    @Override
    public boolean hasCustomerServiceLibs() {
        return false;
    }

    @Override
    public void init(Context context) {
        // Only checks that SDK config was loaded; no feature is initialised here, which each initX
        // method does on its own.
        if (sdkInfo == null) {
            Ut.logCommonE("GoogleEntry", "请检查第三方SDK清单是否有加入Google SDK");
            return;
        }
    }

    public void initEvent(Context context) {
        if(!isUseEvent())
            return;
        if (eventImpl.init(context, null, null)) {
            Ut.logCommonI("GoogleEntry", "Google Firebase 初始化成功");
        } else {
            Ut.logCommonE("GoogleEntry", "Google Firebase 初始化失败");
        }
    }

    public void initFireBasePredict(Context context) {
        if(!isUseEvent())
            return;
        // The prediction setup needs an Activity, so any other Context is ignored without a log.
        if (!(context instanceof Activity))
            return;
        ((GoogleEventImpl) eventImpl).initFireBasePredict((Activity) context);
    }

    public void initLogin(Context context) {
        if(!isUseLogin())
            return;
        if (loginImpl.init(context, null, null)) {
            Ut.logCommonI("GoogleEntry", "Google登录 初始化成功");
        } else {
            Ut.logCommonE("GoogleEntry", "Google登录 初始化失败");
        }
        // PGS is set up inside initLogin, so it is only initialised when Google login is enabled,
        // and it is tried even if Google login init just failed.
        if(isUsePGS()) {
            if(pgsImpl.init(context, null, null)) {
                Ut.logCommonI("GoogleEntry", "PGS登录 初始化成功");
            } else {
                Ut.logCommonE("GoogleEntry", "PGS登录 初始化失败");
                return;
            }
        }
    }

    public void initPurchase(Context context, String keyGooglePublicKey) {
        if(!isUsePurchase())
            return;
        // The Play Billing public key is passed under the key "keyGooglePublicKey"; the init
        // callback is null because success is read from the return value.
        DataMap param = new DataMap();
        param.put("keyGooglePublicKey", keyGooglePublicKey);
        if (purchaseImpl.init(context, param, null)) {
            Ut.logCommonI("GoogleEntry", "Google Billing 初始化成功");
        } else {
            Ut.logCommonE("GoogleEntry", "Google Billing 初始化失败");
            return;
        }
    }

    public void initIntegrity(Context context) {
        if (!isUseIntegrity())
            return;
        DataMap param = new DataMap();
        // Two ways to report failure: a false return is logged as a parameter error, while the
        // callback later reports type 0 for success or any other type with a message.
        boolean isSuccess = integrityImpl.init(context, param, new ResultCallback() {
            @Override
            public void onCallback(int type, String message, DataMap dataMap) {
                if (type == 0) {
                    Ut.logCommonI("GoogleEntry", "Google Integrity 初始化成功");
                } else {
                    Ut.logCommonE("GoogleEntry", "Google Integrity 初始化失败: " + message);
                }
            }
        });
        if (!isSuccess) {
            Ut.logCommonE("GoogleEntry", "Google Integrity 初始化失败: 参数错误");
        }
    }

    /**
     * When login is disabled the stored callback gets type 1 with a message; if no callback was
     * set, the call does nothing.
     */
    public void login(final Activity activity) {
        if (isUseLogin()) {
            loginImpl.login(activity, null, loginCallback);
        } else {
            if (loginCallback != null) {
                loginCallback.onCallback(1, "google login not supported", new DataMap());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ResultCallback callback) {
        if (isUseLogin()) {
            // An explicit callback wins; for example, passing null routes the result to the
            // callback stored by setLoginCallback.
            loginImpl.onLoginResult(requestCode, resultCode, data, callback == null ? loginCallback : callback);
        }
    }

    public void logout() {
        if (isUseLogin()) {
            loginImpl.logout();
        }
    }

    /**
     * With purchase disabled, the callback is never invoked, unlike checkPurchaseInfo, which
     * reports type 1.
     */
    public void pay(final Context context, final PayRequest payRequest, final ResultCallback callback) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).pay(context, payRequest, callback);
        }
    }

    /**
     * This and the following setters only forward to the purchase implementation; with purchase
     * disabled the value is dropped, not kept here.
     */
    public void setAccessToken(final String accessToken) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setAccessToken(accessToken);
        }
    }

    public void setServerId(final String serverId) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setServerId(serverId);
        }
    }

    public void setUid(final String uid) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setUid(uid);
        }
    }

    public void setOrderUrl(final String orderUrl) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setOrderUrl(orderUrl);
        }
    }

    public void setPrePayUrl(final String prePayUrl) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setPrePayUrl(prePayUrl);
        }
    }

    public void setEnterGame(final boolean isEnterGame) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setEnterGame(isEnterGame);
        }
    }

    public void purchaseRelease() {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).release();
        }
    }

    public void setClientKey(final String clientKey) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setClientKey(clientKey);
        }
    }

    public void setCommonParams(CommonParams commonParams) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setCommonParams(commonParams);
        }
    }

    public void checkPurchaseInfo(final Context context, final String productId, final ResultCallback callback) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).checkPurchaseInfo(context, productId, callback);
        } else if (null != callback) {
            // Result type 1 marks the unsupported case, matching the convention used by login and
            // push.
            callback.onCallback(1, "不使用Google", new DataMap());
        }
    }

    public void getBillingCountryCode(Context context,final ResultCallback callback) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).getBillingCountryCode(context,callback);
        }else if (null != callback) {
            callback.onCallback(1, "not use google purchase", new DataMap());
        }
    }
    public void checkOrder(Context context) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).checkOrder(context);
        }
    }

    @Override
    public void release() {
        if (isUseLogin()) {
            ((GoogleLoginImpl) loginImpl).release();
        }
    }

    public void getPurchaseProductInfo(Context context, ResultCallback callback) {
        if (!isUsePurchase()) {
            return;
        }
    }

    public void setPromoUrl(String url) {
        if (isUsePurchase()) {
            ((GooglePurchaseImpl) purchaseImpl).setPromoUrl(url);
        }
    }

    public void getFirebaseToken(final ResultCallback callback) {
        // With push disabled the callback is not called, so a caller waiting for the token gets no
        // reply.
        if (isUsePush()) {
            ((GooglePushImpl) pushImpl).getFirebaseToken(callback);
        }
    }

    public void firebasePushSubscribe(String topic, final ResultCallback callback) {
        // Unlike getFirebaseToken, the disabled case here logs and answers the callback with type
        // 1.
        if (isUsePush()) {
            ((GooglePushImpl) pushImpl).firebasePushSubscribe(topic, callback);
        } else {
            Ut.logBaseE("GoogleEntry", "firebasePushSubscribe: push not available");
            if (callback != null) {
                callback.onCallback(1, "push not available", new DataMap());
            }
            return;
        }
    }

    public void firebasePushUnsubscribe(String topic, final ResultCallback callback) {
        if (isUsePush()) {
            ((GooglePushImpl) pushImpl).firebasePushUnsubscribe(topic, callback);
        } else {
            Ut.logBaseE("GoogleEntry", "firebasePushUnsubscribe: push not available");
            if (callback != null) {
                callback.onCallback(1, "push not available", new DataMap());
            }
            return;
        }
    }

    /**
     * Reads only Google Play services status, not the SDK config. Any result other than SUCCESS
     * (missing, out of date, disabled) gives false.
     */
    public boolean IsPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * 使用 Firebase 打点
     */
    public void logEvent(Context context, String token, DataMap bundle) {
        if(!isUseEvent())
            return;
        eventImpl.logEvent(context, token, bundle);
    }

    public void logPurchaseEvent(Context context, String target, String bundle) {
        if(!isUseEvent())
            return;
        eventImpl.logPurchaseEvent(context, target, bundle);
    }

    public void setConsentMode(boolean isGrant) {
        if (!isUseEvent()) {
            return;
        }
        ((GoogleEventImpl) eventImpl).setConsentMode(isGrant);
    }

    /**
     * 设置登录回调
     *
     * @param callback 登录回调
     */
    public void setLoginCallback(ResultCallback callback) {
        // Null is ignored, so passing null keeps the previous callback.
        if (null != callback) {
            this.loginCallback = callback;
        }
    }

    public void getIntegrityToken(Context context, ResultCallback callback) {
        if (!isUseIntegrity())
            return;
        ((GoogleIntegrityImpl) integrityImpl).getIntegrityToken(context, callback);
    }

    public void setGoogleClientIds(String webClientId, String androidClientId) {
        // Values are stored even when login is disabled, so the getters still return them; they
        // are pushed to the login implementation only when login is enabled.
        this.webClientId = webClientId != null ? webClientId : "";
        this.androidClientId = androidClientId != null ? androidClientId : "";
        if (isUseLogin()) {
            ((GoogleLoginImpl) loginImpl).updateClientIds(this.webClientId, this.androidClientId);
        }
    }

    public String getWebClientId() {
        return webClientId;
    }

    public String getAndroidClientId() {
        return androidClientId;
    }

    // PGS 相关方法
    public void PGSSignInIntent() {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).startSignInIntent();
        }
    }

    public void PGSSignInSilently() {
        // Same as signing in silently with no callback, so the outcome is not reported to the
        // caller.
        PGSSignInSilently(null);
    }

    public void PGSSignInSilently(GooglePGSImpl.PGSLoginCallback callback) {
        // When PGS is unavailable the callback's onFailure receives "PGS not available"; with a
        // null callback nothing is reported.
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).signInSilently(callback);
        } else {
            if (callback != null) {
                callback.onFailure("PGS not available");
            }
        }
    }

    public void pgsShowPlayerProfile(Activity activity,String playerId) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).showPlayerProfile(activity,playerId);
        }
    }

    public void pgsShowLeaderBoard(Activity activity,String leaderBoardId) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).showLeaderBoard(activity,leaderBoardId);
        }
    }

    public void pgsShowAchievements(Activity activity) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).showAchievements(activity);
        }
    }

    public void pgsLoadEvents(Activity activity,ResultCallback callback) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).loadEvents(activity,callback);
        }
    }

    public void pgsGetPlayFriends(Activity activity,int size,ResultCallback callback) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).getPGSPlayFriends(activity,size,callback);
        }
    }

    /**
     * The score is a long and is forwarded unchanged to the PGS leaderboard call.
     */
    public void pgsLeaderBoardSubmitScore(Activity activity,String leaderBoardID,long score) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).leaderBoardSubmitScore(activity,leaderBoardID,score);
        }
    }

    public void pgsSubmitEvent(Activity activity,String eventId,int incrementAmount) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).submitEvent(activity,eventId,incrementAmount);
        }
    }

    public void pgsUnlockAchievements(Activity activity,String achievementId) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).unlockAchievements(activity,achievementId);
        }
    }

    public void pgsUnlockIncrementAchievements(Activity activity,String achievementId,int steps) {
        if (isUsePGS()) {
            ((GooglePGSImpl) pgsImpl).unlockIncrementAchievements(activity,achievementId,steps);
        }
    }

    // 配置检查方法
    public boolean hasIntergrityLib() {
        // Probes the class path for Firebase App Check. Any exception from the lookup means the
        // library is absent, and, unlike the PGS probe, nothing is logged.
        try {
            Class.forName("com.google.firebase.appcheck.FirebaseAppCheck");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasPGSLib() {
        // Probes for the Play Games SDK class; on failure an error is logged before returning
        // false.
        try {
            Class.forName("com.google.android.gms.games.PlayGamesSdk");
            return true;
        } catch (Exception e) {
            Ut.logBaseE("GoogleEntry", "没有找到Google PGS相关类，Google PGS功能将不可用");
            return false;
        }
    }

    /**
     * All three conditions must hold. For example, if useLogin is true but the module's enabled
     * flag is false, this returns false. The config object is cast to GoogleSdkInfo to read the
     * per-feature flag.
     */
    public boolean isUseLogin() {
        return loginImpl != null && sdkInfo.enabled
                && ((GoogleSdkInfo) sdkInfo).useLogin;
    }

    public boolean isUsePurchase() {
        return purchaseImpl != null && sdkInfo.enabled
                && ((GoogleSdkInfo) sdkInfo).usePurchase;
    }

    public boolean isUseIntegrity() {
        return integrityImpl != null && sdkInfo.enabled
                && ((GoogleSdkInfo) sdkInfo).useIntegrity;
    }

    public boolean isUsePush() {
        return pushImpl != null && sdkInfo.enabled
                && ((GoogleSdkInfo) sdkInfo).usePush;
    }

    public boolean isUsePGS() {
        return pgsImpl != null && sdkInfo.enabled
                && ((GoogleSdkInfo) sdkInfo).usePGS;
    }

    public boolean isUseEvent() {
        // Event gate used by every Firebase analytics call; the cast in setConsentMode and
        // initFireBasePredict relies on eventImpl being a GoogleEventImpl, as built in the
        // constructor.
        return eventImpl  != null && sdkInfo.enabled
                && ((GoogleSdkInfo) sdkInfo).useEvent;
    }
}
