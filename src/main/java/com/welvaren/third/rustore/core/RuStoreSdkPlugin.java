/*
 * Handles one method name from the game's third-party plugin dispatcher. For rustoreGuide it asks
 * RuStore for a review flow and, once that succeeds, launches the flow over the given activity.
 * The two steps are chained, so the launch only runs after requestReviewFlow succeeded. Any other
 * method name returns false without calling back, and the given params are passed back unchanged
 * with every callback.
 */
package com.welvaren.third.rustore.core;

import android.app.Activity;

import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkCallback;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkParams;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkPlugin;

import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.review.ReviewInfo;
import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;
import ru.rustore.sdk.review.errors.RuStoreReviewCancelledException;

/**
 * RuStore 插件：rustoreGuide 拉起 RuStore 应用内评价
 */
public class RuStoreSdkPlugin implements FNThirdSdkPlugin {

    /**
     * rustoreGuide answers 0 once the review flow finished, 2 when the player closed it, and 1
     * when it could not run.
     */
    @Override
    public boolean invoke(Activity activity, String method, final FNThirdSdkParams params,
                         final FNThirdSdkCallback callback) {
        // false tells the caller this plugin did not handle the method, and no callback is made.
        if (!"rustoreGuide".equals(method)) {
            return false;
        }
        // Both listener levels use this one manager, and the ReviewInfo from its request is handed
        // to its launch.
        final RuStoreReviewManager manager = RuStoreReviewManagerFactory.create(activity);
        manager.requestReviewFlow()
                .addOnSuccessListener(new Task.OnSuccessListener<ReviewInfo>() {
                    @Override
                    public void onSuccess(ReviewInfo reviewInfo) {
                        manager.launchReviewFlow(reviewInfo)
                                .addOnSuccessListener(new Task.OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        callback.onCallback(0, "review finished", params);
                                    }
                                })
                                .addOnFailureListener(new Task.OnFailureListener() {
                                    @Override
                                    public void onFailure(RuStoreException e) {
                                        // Cancellation gives 2 and every other launch failure
                                        // gives 1.
                                        int state = e instanceof RuStoreReviewCancelledException ? 2 : 1;
                                        callback.onCallback(state, e.getMessage(), params);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new Task.OnFailureListener() {
                    @Override
                    public void onFailure(RuStoreException e) {
                        // A failed request never launches the flow and answers 1.
                        callback.onCallback(1, e.getMessage(), params);
                    }
                });
        // true only means the request has started; the outcome arrives later through the callback.
        return true;
    }
}
