/*
 * Drives the RuStore rating flow in two ways. showStorePraise either runs the plugin's in-app
 * guide through FNThirdSdkFactory or opens the app's RuStore page, reporting 0 for success, 1 for
 * failure and 2 for cancel to a ResultCallback. showPraiseDialog shows a RuStoreStorePraiseView in
 * a reused PopupWindow at the bottom of an Activity and dims that Activity while the popup is
 * open. It turns submit or close into a StorePraiseCallback call. popupWindow, praiseView and
 * submitted are shared by every dialog shown through one instance.
 */
package com.welvaren.third.rustore.core.storePraise;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkCallback;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkFactory;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkParams;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkType;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.report.ReportManager;

/**
 * RuStore Store Praise core logic.
 */
public class StorePraiseImpl {

    private PopupWindow popupWindow;
    private RuStoreStorePraiseView praiseView;
    /**
     * Set before dismissing on submit so the dismiss listener skips onClose. It is reset at the
     * start of each dialog.
     */
    private boolean submitted;

    public StorePraiseImpl() {}

    public void showStorePraise(final Context context, final ResultCallback callback) {
        if (context == null) return;

        // The flag is stored under "store_priase" and set right after the first guide launch,
        // whatever that launch's outcome, so later calls take the store path.
        boolean internalPop = Ut.getBooleanParam(context, "store_priase",
                "key_rustore_internal_show", false);
        // The guide needs the plugin, an unset flag and an Activity. Otherwise, including for any
        // non-Activity context, the store page is opened.
        if (FNThirdSdkFactory.getInstance().isPluginExist(FNThirdSdkType.RUSTORE) &&
                !internalPop && context instanceof Activity) {
            logInfo("RuStore应用内评价引导");
            openRuStoreGuide((Activity) context, callback);
            Ut.setBooleanParam(context, "store_priase", "key_rustore_internal_show", true);
        } else {
            logInfo("RuStore商店引导");
            openStoreFallback(context, callback);
        }
    }

    private void openRuStoreGuide(final Activity activity, final ResultCallback callback) {
        FNThirdSdkFactory.getInstance().invoke(activity, "rustoreGuide",
                FNThirdSdkType.RUSTORE, new FNThirdSdkParams(), new FNThirdSdkCallback() {
            @Override
            public void onCallback(int state, String msg, FNThirdSdkParams ext) {
                // Each result is reported first, even when there is no callback. States other than
                // 0 and 2 are passed on as 1.
                reportResult(activity, state, msg);
                if (callback == null) return;
                if (state == 0) {
                    callback.onCallback(0, msg, null);
                } else if (state == 2) {
                    callback.onCallback(2, msg, null);
                } else {
                    callback.onCallback(1, msg, null);
                }
            }
        });
    }

    /**
     * Tries the store app first by package. If that start throws, the same page is opened by a
     * plain ACTION_VIEW that any handler may take, and only a second failure reports 1.
     */
    private void openStoreFallback(Context context, ResultCallback callback) {
        String packageName = context.getPackageName();
        if (openRuStoreApp(context, packageName)) {
            notifyStoreOpened(callback, true);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.rustore.ru/catalog/app/" + packageName));
                // NEW_TASK allows the start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                notifyStoreOpened(callback, true);
            } catch (Exception e) {
                logError("open rustore store failed: " + e.getMessage());
                notifyStoreOpened(callback, false);
            }
        }
    }

    public void showPraiseDialog(final Context context, final StorePraiseCallback callback) {
        // Without an Activity no popup is shown, and the caller gets onClose at once.
        if (!(context instanceof Activity)) {
            logError("context must be Activity");
            if (callback != null) callback.onClose();
            return;
        }

        final Activity activity = (Activity) context;
        submitted = false;

        // The window and its touch interceptor are created once and reused for later dialogs.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(context);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new PaintDrawable());
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Consumes a down event outside the popup bounds, and any ACTION_OUTSIDE, so
                    // taps beside the panel do not dismiss it. A MATCH_PARENT width gets a
                    // bound that no x reaches.
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            && (x < 0 || x >= (popupWindow.getWidth() != ViewGroup.LayoutParams.MATCH_PARENT ? popupWindow.getWidth() : 999999)
                            || y < 0 || y >= popupWindow.getHeight())) {
                        return true;
                    }
                    return event.getAction() == MotionEvent.ACTION_OUTSIDE;
                }
            });
        }
        // Set on every show, so the dismiss reaches this call's Activity and callback.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(activity, 1.0f);
                if (!submitted && callback != null) {
                    callback.onClose();
                }
            }
        });

        // A new view is built on every call, so it reflects the orientation and app data at that
        // moment.
        praiseView = RuStoreStorePraiseView.create(context, new StorePraiseCallback() {
            @Override
            public void onSubmit(String rating) {
                // submitted turns true before the dismiss so the dismiss listener does not also
                // send onClose. onSubmit follows once the popup is gone.
                submitted = true;
                dismissPopup(activity);
                if (callback != null) callback.onSubmit(rating);
            }
            @Override
            public void onClose() {
                // Leaves submitted false so the dismiss listener sends the single onClose.
                submitted = false;
                dismissPopup(activity);
            }
        });

        showPopup(activity, praiseView);
    }

    private static boolean openRuStoreApp(Context context, String packageName) {
        try {
            if (Ut.isStringEmpty(packageName)) return false;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.rustore.ru/catalog/app/" + packageName));
            intent.setPackage("ru.vk.store");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            logError("openRuStoreActivity failed: " + e.getMessage());
            return false;
        }
    }


    // ================================================================
    //  Popup lifecycle
    // ================================================================

    private void showPopup(Activity activity, RuStoreStorePraiseView view) {
        // A call while a popup is already showing returns here and leaves the shown panel in
        // place.
        if (popupWindow == null || popupWindow.isShowing()) return;
        popupWindow.setContentView(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Width and height come from the params the view set on itself: px values in landscape,
        // and a MATCH_PARENT width in portrait.
        popupWindow.setWidth(lp.width);
        popupWindow.setHeight(lp.height);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Window alpha 0.2 fades the Activity behind the popup; the dismiss listener restores 1.0.
        setWindowAlpha(activity, 0.2f);
    }

    private void dismissPopup(Activity activity) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    // ================================================================
    //  Report
    // ================================================================

    private void reportResult(Context context, int state, String msg) {
        // 0 maps to succeed, 2 to cancel and any other state to failed, matching the codes
        // openRuStoreGuide forwards.
        String resultStr = (state == 0) ? "succeed" : (state == 2) ? "cancel" : "failed";
        if (Ut.isStringEmpty(msg)) msg = "";
        ReportManager.getInstance().ydCzEventLog(context, "event_store_praise_result",
                ReportManager.getEventValue(ReportManager.getKV("store", "RUSTORE"),
                        ReportManager.getKV("result", resultStr),
                        ReportManager.getKV("msg", msg)));
    }

    // ================================================================
    //  Callback helpers
    // ================================================================

    private void notifyStoreOpened(ResultCallback callback, boolean success) {
        // Store opening uses only codes 0 and 1; it never reports a cancel.
        if (callback == null) return;
        if (success) {
            callback.onCallback(0, "open store suc", null);
        } else {
            callback.onCallback(1, "open store failed", null);
        }
    }

    private static void logInfo(String msg) {
        Ut.logBaseI("RuStoreStorePraiseImpl", msg);
    }

    private static void logError(String msg) {
        Ut.logBaseE("RuStoreStorePraiseImpl", msg);
    }
}
