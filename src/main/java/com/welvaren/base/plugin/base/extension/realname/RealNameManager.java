/*
 * Decides when to ask the user for real-name verification, then runs either a web page flow or a
 * native screen, depending on the loaded configuration. updateConfig stores a RealNameConfig that
 * every other entry point reads. checkRealNameOnLaunch, openRealName and openRealNameSimple all
 * funnel into showRealName, which sends Funtap configs to a WebView and all other configs to
 * NativeRealNameUi. In the web flow, finishing the page triggers a GET status check with a bearer
 * token and then a POST verify request; a failure at either stage reopens the page under its own
 * retry counter, held on the singleton. A per-day counter in SharedPreferences decides whether a
 * skip button appears, and listeners receive 0 for success, 1 for failure and 2 for cancel.
 */
package com.welvaren.base.plugin.base.extension.realname;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.welvaren.base.plugin.base.SdkManager;
import com.welvaren.base.plugin.base.extension.realname.webview.RealNameWebViewActivity;
import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrls;
import com.welvaren.base.plugin.base.extension.realname.nativeui.NativeRealNameUi;
import com.welvaren.base.plugin.base.login.user.data.UserInfo;
import com.welvaren.net.SsjjHaiWaiListener;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.FNSDKUtils;
import com.welvaren.utils.business.ResponseParser;
import com.welvaren.utils.business.common.CommonParams;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.HttpOptions;
import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.bean.HttpInfo;
import com.welvaren.utils.http.core.bean.HttpResult;

import org.json.JSONObject;

/**
 * 实名制管理类
 * 处理 webview/原生实名制的启动、检查与提交等操作
 */
public class RealNameManager {
    /**
     * The single shared manager, so its config and retry counters are shared by every flow started
     * through it.
     */
    private static RealNameManager instance;
    
    // 最大重试次数上限
    private final int maxRetryTime = Integer.MAX_VALUE;
    
    // 默认最大重试次数
    private final int defaultMaxRetryTime = 3;
    
    // 提交失败重试计数
    private int retryCount = 0;
    // 状态检查失败重试计数
    private int checkRetryCount = 0;

    /**
     * Null until updateConfig runs; while it is null, the launch check and counting return early,
     * and showRealName reports code 1. Once updateConfig has run it is never null again, because a
     * failed parse is replaced by a default RealNameConfig.
     */
    private RealNameConfig config;

    private RealNameManager() {
    }

    /**
     * The unlocked null check is the fast path; the second check inside the class lock makes sure
     * only the first caller to win the lock constructs the manager.
     */
    public static RealNameManager getInstance() {
        if (instance == null) {
            synchronized (RealNameManager.class) {
                if (instance == null) {
                    instance = new RealNameManager();
                }
            }
        }
        return instance;
    }

    /**
     * Used only by retryCheckState. When the skip button is enabled, its threshold doubles as the
     * limit: a threshold of 2 allows two reopenings after failed status checks, and a threshold of
     * 0 or below ends the flow on the first failure. Otherwise the limit is 3.
     */
    private int getMaxRetryTime() {
        if(config == null){
            return defaultMaxRetryTime;
        }
        SkipButtonConfig skipButtonConfig = config.getSkipButtonConfig();
        if (skipButtonConfig != null && skipButtonConfig.isEnabled() ){
            return skipButtonConfig.getThreshold();
        }
        return defaultMaxRetryTime;
    }

    /**
     * Automatic launch entry: no params, not cancelable, no listener, and openLinkType 1, so
     * getRealNameUrl picks the launch URL and no skip button is forced.
     */
    private void startRealNameFlow(Context context){
        showRealName(context, null, false, null, 1, false);
    }

    /**
     * Clears both counters together. The web flow calls it on success, cancel, load error, timeout
     * and when the check limit is passed; the native flow calls it only on success.
     */
    private void resetRetryCounts() {
        retryCount = 0;
        checkRetryCount = 0;
    }

    /**
     * 检查是否需要显示跳过按钮
     * @param context 上下文
     * @return true表示需要显示跳过按钮，false表示不需要
     */
    private boolean shouldSkipByThreshold(Context context) {
        // Returns true only when the skip button is enabled, its threshold is positive and today's
        // stored count has reached it. The count read here excludes the current popup, because
        // openRealNameWebView records it afterwards. With a threshold of 2, the first and second
        // popups see counts 0 and 1 and hide the button; the third sees 2 and shows it.
        if (config == null || context == null) {
            Ut.logBaseI("RealName", "Funtap跳过按钮阈值检查跳过：realNameInfo或context为空");
            return false;
        }
        
        SkipButtonConfig skipButtonConfig = config.getSkipButtonConfig();
        
        if(skipButtonConfig == null || !skipButtonConfig.isEnabled()){
            Ut.logBaseI("RealName", "Funtap跳过按钮阈值检查跳过：skip_button未开启");
            return false;
        }
       
        int threshold = skipButtonConfig.getThreshold();
        // Thresholds of 0 or below are left to isImmediateSkip, which shows the button at once
        // instead of counting.
        if (threshold <= 0) {
            Ut.logBaseI("RealName", "Funtap跳过按钮阈值检查跳过：threshold=" + threshold + "，走立即展示逻辑");
            return false;
        }
        int count = getPopupCount(context);
        boolean shouldShowSkip = count >= threshold;
        Ut.logBaseI("RealName", "Funtap跳过按钮阈值检查：count=" + count + ", threshold=" + threshold + ", showSkipButton=" + shouldShowSkip);
        return shouldShowSkip;
    }

    /**
     * 获取今天的日期字符串（格式：yyyyMMdd）
     * @return 今天的日期字符串，如 20240101
     */
    private String getTodayDate() {
        // Uses the default time zone and a fixed US locale, so the stored day key is always plain
        // digits; comparing two of these strings detects a day change.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        return format.format(new java.util.Date());
    }


    /**
     * 记录实名弹窗次数（web实名打开场景）
     */
    private void recordPopupCount(Context context) {
        // Called each time the web page is about to open. It only increments when
        // recordSkipButtonCount finds the skip button enabled with a positive threshold.
        if (config == null || context == null) {
            Ut.logBaseI("RealName", "Funtap实名弹窗次数记录跳过：realNameInfo或context为空");
            return;
        }
        recordSkipButtonCount(context, config.getSkipButtonConfig(), "Funtap实名弹窗次数");
    }

    /**
     * 获取弹窗次数
     */
    private int getPopupCount(Context context) {
        // Reads the same stored day and count keys as getAbnormalCount; only the log tag differs.
        return readSkipButtonCount(context, "Funtap实名弹窗次数");
    }

    private int readSkipButtonCount(Context context, String logTag) {
        if (context == null) {
            return 0;
        }
        // One preferences file holds the day the count belongs to and the count itself. A stored
        // day that differs from today, including the empty default on first use, marks the count
        // as stale.
        SharedPreferences sp = context.getSharedPreferences("welvaren_real_name_window", Context.MODE_PRIVATE);
        String today = getTodayDate();
        String savedDate = sp.getString("skip_button_count_date", "");

        // 如果日期不同，重置计数器（新的一天开始）
        if (!today.equals(savedDate)) {
            Ut.logBaseI("RealName", logTag + "跨天重置：today=" + today + ", savedDate=" + savedDate);
            // The reset is written back, so the next record starts from 0 for today instead of
            // adding to yesterday's total. apply writes to disk in the background, but the
            // in-memory preferences already hold the new values.
            sp.edit()
                    .putString("skip_button_count_date", today)
                    .putInt("skip_button_count", 0)
                    .apply();
            return 0;
        }
        return sp.getInt("skip_button_count", 0);
    }

    /**
     * 根据配置和用户信息判断是否需要拉起实名制
     */
    public void checkRealNameOnLaunch(Context context) {
        // Returns silently until updateConfig has been called.
        if (config == null) {
            Ut.logBaseI("RealName", "配置信息为空，不开启实名制");
            return;
        }

        // When enabled, new users are always asked. Old users are asked only if the scope is not
        // "newly", the config is Funtap or Travellet, and the user info does not already report a
        // completed real-name check.
        if (config.isEnabled()) {
            Ut.logBaseI("RealName", "url：" + config.getCheckUrl());
            // Only whether the token is empty is logged, never its value.
            Ut.logBaseI("RealName", "token:" + (Ut.isStringEmpty(config.getToken()) ? "empty" : "***"));
            Ut.logBaseI("RealName", "scope:" + config.getScope());

            if (!Ut.isStringEmpty(config.getLocation())) {
                Ut.logBaseI("RealName", "location:" + config.getLocation());
            }
            
            FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_enable", "");
            
            // userInfo is dereferenced without a null check, so SdkManager must already hold user
            // info here; isNewUser is compared with the string "1", ignoring case.
            UserInfo userInfo = SdkManager.getInstance().getUserInfo();
            if ("1".equalsIgnoreCase(userInfo.isNewUser)) {
                Ut.logBaseI("RealName", "新用户，需要实名制");
                FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_new_user_required", "");
                startRealNameFlow(context);
            } else {
                // 老用户的逻辑
                if ("newly".equalsIgnoreCase(config.getScope())) {
                    Ut.logBaseI("RealName", "scope=newly，老用户无需实名制");
                    FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_old_user_exempted", "");
                } else {
                    Ut.logBaseI("RealName", "scope= "+config.getScope()+"，老用户需要实名制");
                    FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_old_user_required", "");
                    // The Funtap and Travellet branches differ only in their log events; both open
                    // the automatic flow, with the same arguments, for unverified users. A config
                    // that is neither opens nothing for old users.
                    if (config.isFuntap()) {
                        // funtap
                        if (userInfo.isRealName()) {
                            FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_old_user_ft_verify_succ", "");
                        } else {
                            // 老用户，需要实名制
                            FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_old_user_ft_verify_failed", "");
                            showRealName(context, null, false, null, 1, false);
                        }
                    } else if (config.isTravellet()) {
                        // Travellet
                        if (userInfo.isRealName()) {
                            FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_old_user_tl_verify_succ", "");
                        } else {
                            FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_old_user_tl_verify_failed", "");
                            startRealNameFlow(context);
                        }
                    }
                }
            }
        } else {
            // A disabled config only logs its scope and location as an event.
            FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_disable", "scope:"+config.getScope()+", location:"+config.getLocation());
            Ut.logBaseI("RealName", "不需要开启实名制");
        }
    }

    /**
     * 手动显示实名制（内部调用 showRealName 进行链接组装）
     *
     * @param context    上下文
     * @param params     请求参数
     * @param cancelable 是否可取消
     * @param listener   结果监听器
     */
    public void openRealName(Context context, SsjjHaiWaiParams params, boolean cancelable, SsjjHaiWaiListener listener) {
        // Manual entry: openLinkType 2 makes getRealNameUrl build the manual URL from params. A
        // non-cancelable call can still get a skip button from the config.
        showRealName(context, params, cancelable, listener, 2, false);
    }

    /**
     * 手动显示实名制（带监听器）
     *
     * @param context    上下文
     * @param cancelable 是否可取消
     * @param listener   结果监听器
     */
    public void openRealNameSimple(Context context,boolean cancelable, SsjjHaiWaiListener listener) {
        // Same as openRealName, but with null params handed to getManualUrl.
        showRealName(context, null, cancelable, listener, 2, false);
    }

    /**
     * 记录实名失败弹窗次数（原生实名强制弹窗场景）
     */
    public void recordAbnormalCount(Context context) {
        // Travellet counterpart of recordPopupCount; it writes the same stored day and count keys,
        // so both scenarios share one daily counter.
        if (config == null || context == null) {
            Ut.logBaseI("RealName", "Travellet实名异常次数记录跳过：realNameInfo或context为空");
            return;
        }
        recordSkipButtonCount(context, config.getSkipButtonConfig(), "Travellet实名异常次数");
    }

    private void recordSkipButtonCount(Context context, SkipButtonConfig skipButtonConfig, String logTag) {
        // Counting is off unless the skip button is enabled with a positive threshold, so the
        // immediate-skip case (threshold 0) never touches storage.
        if (skipButtonConfig == null || !skipButtonConfig.isEnabled() || skipButtonConfig.getThreshold() <= 0) {
            Ut.logBaseI("RealName", logTag + "记录跳过：skip_button未开启或threshold="
                    + (skipButtonConfig == null ? "null" : skipButtonConfig.getThreshold()));
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("welvaren_real_name_window", Context.MODE_PRIVATE);
        String today = getTodayDate();
        String savedDate = sp.getString("skip_button_count_date", "");
        // A stored day other than today restarts the count: yesterday's 5 becomes 1 today, while
        // today's 2 becomes 3.
        int countToday = today.equals(savedDate) ? sp.getInt("skip_button_count", 0) : 0;
        countToday += 1;
        sp.edit()
                .putString("skip_button_count_date", today)
                .putInt("skip_button_count", countToday)
                .apply();
        Ut.logBaseI("RealName", logTag + "记录：date=" + today + ", savedDate=" + savedDate
                + ", oldCount=" + (countToday - 1) + ", newCount=" + countToday
                + ", threshold=" + skipButtonConfig.getThreshold());
    }

    /**
     * 是否需要原生强制实名（仅 Traveller 场景）
     */
    public boolean needsRealName() {
        // Only a loaded, enabled Travellet config needs it. A missing or disabled config returns
        // false.
        if (config != null) {
            if (config.isEnabled()) {
                return config.isTravellet();
            }
            return false;
        }
        return false;
    }

    /**
     * 获取失败次数（仅 Traveller 场景使用）
     */
    public int getAbnormalCount(Context context) {
        // Returns today's value of the shared counter, resetting it first if a new day has begun;
        // a null context yields 0.
        return readSkipButtonCount(context, "Travellet实名异常次数");
    }

    /**
     * 获取 realName 配置附加信息
     */
    public String getRealNameExtraInfo() {
        // Without a config, the string "false" is returned, not null.
        if (config != null) {
            return config.getExtraInfo();
        }
        return "false";
    }

    private void showRealName(Context context,
                                    SsjjHaiWaiParams params,
                                    boolean cancelable, final SsjjHaiWaiListener listener,
                                  int openLinkType,
                                  boolean coverShowSkipButton) {
        
        // Every early exit here reports code 1, so a manual caller's listener always gets an
        // answer; the automatic flow passes no listener.
        if (config == null) {
            Ut.logBaseI("RealName", "实名制配置信息为空，不开启实名制");
            if (listener != null) {
                listener.onCallback(1, "Real name config is empty", null);
            }
            return;
        }

        // Funtap configs use the web page. Any other config goes to the native screen, including
        // one that is neither Funtap nor Travellet.
        if(config.isFuntap()){
            // 是否展示跳转按钮
            boolean immediateSkip = isImmediateSkip();
            // Both skip inputs are computed and logged before the login and URL checks, so these
            // logs appear even when the page never opens.
            boolean thresholdCheckResult = shouldSkipByThreshold(context);
            boolean showSkipButton;
            // A cancelable page never gets a skip button. Otherwise, any one of three reasons
            // shows it: the caller forced it, the config wants it at once, or today's count
            // reached the threshold. Retries pass the previous page's choice in as
            // coverShowSkipButton, so once the button is shown it stays.
            if(!cancelable && (coverShowSkipButton || immediateSkip || thresholdCheckResult )){
                showSkipButton = true;
            }else{
                showSkipButton = false;
            }
            Ut.logBaseI("RealName", "Funtap跳过按钮计算：cancelable=" + cancelable + ", paramSkip=" + coverShowSkipButton + ", immediateSkip=" + immediateSkip + ", thresholdSkip=" + thresholdCheckResult + ", finalShowSkipButton=" + showSkipButton);

            // The web page needs a logged-in user; this check runs before anything is counted or
            // opened.
            if (!SdkManager.getInstance().isLogin()) {
                Ut.logBaseE("RealName", "实名制拉起失败：用户未登录，openLinkType=" + openLinkType);
                if (listener != null) {
                    listener.onCallback(1, "Real name open failed: user is not login, please login first", null);
                }
                return;
            }
            // An empty launch or manual URL, or an empty check URL, stops the flow here. An empty
            // check URL must be caught up front, because checkRealNameState would then return
            // without any callback.
            String openLinkUrl = getRealNameUrl(openLinkType, params);
            if (Ut.isStringEmpty(openLinkUrl)) {
                Ut.logBaseI("RealName", "实名制链接为空，不开启实名制");
                if (listener != null) {
                    listener.onCallback(1, "Real name url is empty", null);
                }
                return;
            }
            if (Ut.isStringEmpty(config.getCheckUrl())) {
                Ut.logBaseI("RealName", "实名制检查链接为空，不开启实名制");
                if (listener != null) {
                    listener.onCallback(1, "Real name check url is empty", null);
                }
                return;
            }

            Ut.logBaseI("RealName", "打开funTap实名制界面, cancelable=" + cancelable + ", showSkipButton=" + showSkipButton);
            openRealNameWebView(context, openLinkUrl, params, openLinkType, cancelable, showSkipButton, listener);
        }else{
            Ut.logBaseI("RealName", "打开Travellet实名制界面, cancelable=" + cancelable);
            showNativeRealName(context, cancelable, listener);
        }
    }

    /**
     * 判断是否立即展示跳转按钮
     * @return true表示立即展示跳转按钮，false表示不展示
     */
    private boolean isImmediateSkip() {
        // Immediate skip means enabled with a threshold of 0 or below. Positive thresholds are
        // left to shouldSkipByThreshold, so the two never both return true.
        if(config == null){
            return false;
        }
        SkipButtonConfig skipButtonConfig = config.getSkipButtonConfig();
        return skipButtonConfig != null && skipButtonConfig.isEnabled() && skipButtonConfig.getThreshold() <= 0;
       
    }

    /**
     * 获取实名制链接
     * @param openLinkType 打开链接类型（1 为自动拉起，其他为手动打开）
     * @return 实名制链接
     */
    private String getRealNameUrl(int openLinkType, SsjjHaiWaiParams params) {
        // Any type other than 1 counts as manual, and only the manual URL uses params.
        if(openLinkType == 1){
            return config.getLaunchUrl();
        }else{
            return config.getManualUrl(params);
        }
    }

    private void openRealNameWebView(final Context context, String openLinkUrl,
                                     final SsjjHaiWaiParams params, final int openLinkType, boolean cancelable,
                                     final boolean showSkipButton, final SsjjHaiWaiListener listener) {
        Ut.logBaseI("实名制链接：" + openLinkUrl);
        
        // Counted before the page opens, so the count includes pages that later fail to load or
        // are cancelled.
        recordPopupCount(context);
        
        // context is cast to Activity, so callers must pass an Activity. The listener runs later,
        // so config, the token and the counters are read when the user finishes the page, not now.
        RealNameWebViewActivity.start((Activity) context, openLinkUrl, "2",
                cancelable, showSkipButton, new RealNameWebViewActivity.IRealNameWebViewListener() {
                    @Override
                    public void onRealNameFinish() {
                        FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_view_submit", "");
                        // Stage one asks the check URL whether the profile is complete. Only a
                        // verified status moves on to stage two, the verify request; an unverified
                        // or error status goes to retryCheckState.
                        checkRealNameState(config.getCheckUrl(), config.getToken(), new RealNameStatusCallback() {
                            @Override
                            public void onStatusVerified(String msg) {
                                FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_ft_verify_succ_after_submit", "");
                                requestRealNameVerify(new RealNameVerifyCallback() {
                                    @Override
                                    public void onVerifySuccess(String msg) {
                                        Ut.logBaseI("RealName", "实名制成功");
                                        // The retry counters live on the singleton and are shared
                                        // by every flow. They are cleared on success, on cancel,
                                        // on load error or timeout, and when the check limit is
                                        // reached.
                                        resetRetryCounts();
                                        FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_verify_succ_after_submit", "");
                                        if (listener != null) {
                                            listener.onCallback(0, "Real name verification successful", null);
                                        }
                                    }

                                    @Override
                                    public void onVerifyFailed(String msg) {
                                        Ut.logBaseI("RealName", "实名制失败，重新实名制");
                                        FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_verify_failed_after_submit", "");
                                        // A rejected or failed verify reopens the page through
                                        // retrySubmit, which counts against retryCount, not
                                        // checkRetryCount.
                                        retrySubmit(context, params, openLinkType, cancelable, showSkipButton, listener);
                                    }

                                    @Override
                                    public void onVerifyException(String msg) {
                                        Ut.logBaseI("RealName", "实名制异常，重新实名制, msg: " + msg);
                                        FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_verify_exception_after_submit", msg);
                                        retrySubmit(context, params, openLinkType, cancelable, showSkipButton, listener);
                                    }
                                });
                            }

                            @Override
                            public void onStatusUnverified(String msg) {
                                Ut.logBaseI("RealName", "未实名制，重新实名制");
                                FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_ft_verify_failed_after_submit", "");
                                retryCheckState(context, params, openLinkType, cancelable, showSkipButton, listener, msg);
                            }

                            @Override
                            public void onStatusError(String msg) {
                                Ut.logBaseI("RealName", "checkRealNameState异常，重新实名制, msg: " + msg);
                                FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_ft_verify_exception_after_submit", "");
                                retryCheckState(context, params, openLinkType, cancelable, showSkipButton, listener, msg);
                            }
                        });
                    }

                    @Override
                    public void onRealNameCancel() {
                        // Cancel, load error and timeout each clear the counters and end the flow
                        // with a listener call, so the next attempt starts fresh.
                        resetRetryCounts();
                        Ut.logBaseI("RealName", "用户取消实名制");
                        if (listener != null) {
                            listener.onCallback(2, "Real name verification canceled", null);
                        }
                    }

                    @Override
                    public void onRealNameLoadError() {
                        resetRetryCounts();
                        Ut.logBaseE("RealName", "实名制webview加载失败");
                        FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_view_open_exception", "");
                        if (listener != null) {
                            listener.onCallback(1, "Real name webview load failed", null);
                        }
                    }

                    @Override
                    public void onRealNameTimeOut() {
                        resetRetryCounts();
                        Ut.logBaseE("RealName", "实名制webview加载超时");
                        FNSDKUtils.logFNCustomLogEvent(context, "hw_realname", "rn_view_open_timeout", "");
                        if (listener != null) {
                            listener.onCallback(1, "Real name webview load timeout", null);
                        }
                    }
                });
    }

    private void retrySubmit(Context context, SsjjHaiWaiParams params, int openLinkType, boolean cancelable, boolean showSkipButton, SsjjHaiWaiListener listener) {
        // Compared with maxRetryTime, which is Integer.MAX_VALUE, so each failed verify reopens
        // the page with the same arguments. No listener call is made here; the reopened page keeps
        // the same listener, which hears the later result.
        retryCount++;
        Ut.logBaseI("RealName", "Funtap realNameSubmit失败重试：retryTime=" + retryCount + ", maxRetryTime=" + maxRetryTime);
        if (retryCount <= maxRetryTime) {
            // The argument order matters: this attempt's showSkipButton becomes
            // coverShowSkipButton, keeping a shown skip button on the next page.
            showRealName(context, params, cancelable, listener, openLinkType, showSkipButton);
        } else {
            resetRetryCounts();
        }
    }

    private void retryCheckState(Context context, SsjjHaiWaiParams params, int openLinkType, boolean cancelable, boolean showSkipButton, SsjjHaiWaiListener listener, String msg) {
        // With the default limit of 3, the first three failures reopen the page; the fourth resets
        // both counters and reports code 1 with the last message. The counter survives between
        // pages until it is reset, so failures on earlier pages of the same flow count as well.
        checkRetryCount++;
        int maxRetry = getMaxRetryTime();
        Ut.logBaseI("RealName", "Funtap checkRealNameState失败重试：retryTime=" + checkRetryCount + ", maxRetryTime=" + maxRetry);
        if (checkRetryCount <= maxRetry) {
            showRealName(context, params, cancelable, listener, openLinkType, showSkipButton);
        } else {
            Ut.logBaseI("RealName", "Funtap checkRealNameState失败重试已达上限，关闭页面结束流程");
            resetRetryCounts();
            if (listener != null) {
                listener.onCallback(1, "Real name check failed: " + msg, null);
            }
        }
    }

    private void requestRealNameVerify(RealNameVerifyCallback verifyCallback) {
        // The verify request is a POST of the shared common headers and params to a fixed URL;
        // unlike the status check, it sends no token from config.
        CommonParams params = AppInfo.getInstance().getCommonHttpRequestInfo("");
        HttpInfo requestInfo = new HttpInfo.Builder()
                .method(HttpInfo.HttpMethod.POST)
                .url(NetUrls.sRealNameVerifiedCheckUrl)
                .addHead(params.getHeaders())
                .param(params.getParams())
                .build();
        
        HttpHelper.getInstance().request(requestInfo, new HttpOptions() {
            @Override
            public void onSuccess(HttpResult result) {
                ResponseParser.parse(result.getBody(), new ResponseParser.ParseCallback() {
                    public void handleVerifyResult(JSONObject json) {
                        // A missing rns_status defaults to "yes", so only an explicit "no" fails;
                        // any other value counts as verified.
                        if("no".equals(Ut.getJsonString(json, "rns_status", "yes"))){
                            Ut.logBaseI("RealName", "开启严格校验，没有验证通过，需重新验证");
                            if(verifyCallback != null){
                                verifyCallback.onVerifyFailed("重新验证");
                            }
                        }else{
                            Ut.logBaseI("RealName", "验证通过");
                            if(verifyCallback != null){
                                verifyCallback.onVerifySuccess("验证成功");
                            }
                        }
                    }

                    @Override
                    public void onFailed(String msg, JSONObject json) {
                        Ut.logBaseI("RealName", "验证报错：" + msg);
                        if(verifyCallback != null){
                            verifyCallback.onVerifyException(msg);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        Ut.logBaseException("RealName", e);
                        if(verifyCallback != null){
                            verifyCallback.onVerifyException(e.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // ResponseParser hands over the parsed payload, which is cast to
                        // JSONObject here; handleVerifyResult is a helper on this anonymous class,
                        // not an override.
                        handleVerifyResult((JSONObject) data);
                    }
                });
            }

            @Override
            public void onFailure(HttpError error) {
                // Transport failures are reported as exceptions, which the web flow handles
                // through retrySubmit, the same as a rejection.
                Ut.logBaseE("RealName", "realNameSubmit 请求失败："+error.getCode()+", msg:"+error.getMessage());
                if(verifyCallback != null){
                    verifyCallback.onVerifyException("code: "+error.getCode()+", msg: "+error.getMessage());
                }
            }
        });
    }

    /**
     * The three outcomes of the status check: complete, not complete, or the request or response
     * could not be used.
     */
    interface RealNameStatusCallback{
        void onStatusVerified(String msg);
        void onStatusUnverified(String msg);
        void onStatusError(String msg);
    }

    /**
     * The three outcomes of the verify request: passed, explicitly rejected, or the request or
     * parsing failed.
     */
    interface RealNameVerifyCallback{
        void onVerifySuccess(String msg);
        void onVerifyFailed(String msg);
        void onVerifyException(String msg);
    }

    private void checkRealNameState(String checkUrl, String token, RealNameStatusCallback statusCallback) {
        // No callback fires on this path, which is why showRealName rejects an empty check URL
        // before opening the page.
        if (Ut.isStringEmpty(checkUrl)) {
            return;
        }

        // The token is sent after a "Bearer " prefix exactly as stored in config.
        HttpInfo requestInfo = new HttpInfo.Builder()
                .method(HttpInfo.HttpMethod.GET)
                .addHead("Authorization", "Bearer " + token)
                .url(checkUrl)
                .useBgp(false)
                .build();

        HttpHelper.getInstance().request(requestInfo, new HttpOptions() {
            @Override
            public void onSuccess(HttpResult result) {
                // A non-success HTTP result counts as an error, not as unverified; both go through
                // retryCheckState with the same limit.
                if (!result.isSuccess()) {
                    Ut.logBaseI("实名验证失败");
                    if (statusCallback != null) {
                        statusCallback.onStatusError("实名制失败");
                    }
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(result.getBody());
                    JSONObject data = Ut.getJsonObject(obj, "data");
                    if (data != null) {
                        // Only is_complete equal to 1 counts as verified. A missing field defaults
                        // to 0 and reads as unverified, while a missing data object is an error.
                        if (1 == Ut.getJsonInt(data, "is_complete", 0)) {
                            Ut.logBaseI("实名制成功");
                            if (statusCallback != null) {
                                statusCallback.onStatusVerified("实名制成功");
                            }
                        } else {
                            Ut.logBaseI("");
                            if (statusCallback != null) {
                                statusCallback.onStatusUnverified("没有实名制");
                            }
                        }
                    } else {
                        Ut.logBaseI("data is null");
                        if (statusCallback != null) {
                            statusCallback.onStatusError("实名制解析失败：data is null");
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON lands here and is reported as an error status.
                    e.printStackTrace();
                    Ut.logBaseI("实名制信息解析失败");
                    if (statusCallback != null) {
                        statusCallback.onStatusError("实名制解析失败");
                    }
                }
            }

            @Override
            public void onFailure(HttpError error) {
                Ut.logBaseI("实名制状态接口请求失败, code"+ error.getCode()+ ", msg:"+error.getMessage());
                if (statusCallback != null) {
                    statusCallback.onStatusError("实名制请求异常");
                }
            }
        });
    }

    /**
     * 更新实名制信息
     */
    public void updateConfig(JSONObject response) {
        // The parsed result replaces any earlier config outright; a null result falls back to a
        // default instance, so config is never null after an update.
        config = new RealNameConfig().parse(response);
        if (config == null) {
            config = new RealNameConfig();
        }
    }

    /**
     * 显示原生实名界面（Traveller 场景使用）
     */
    private void showNativeRealName(Context activity, boolean cancelable, final SsjjHaiWaiListener listener) {
        // Casts to Activity, like the web path. The native screen gets the skip button config
        // directly, so this class computes no skip flag and records no count for it.
        NativeRealNameUi.show((Activity) activity, cancelable, config.getSkipButtonConfig(), new NativeRealNameUi.NativeRealNameListener() {
            @Override
            public void onSuccess() {
                Ut.logBaseI("RealName", "实名制成功");
                resetRetryCounts();
                if (listener != null) {
                    listener.onCallback(0, "Real name verification successful", null);
                }
            }

            @Override
            public void onCancel() {
                // Unlike the web cancel, this leaves the retry counters as they are.
                Ut.logBaseI("RealName", "用户取消实名制");
                if (listener != null) {
                    listener.onCallback(2, "Real name verification canceled", null);
                }
            }
        });
    }

}
