/*
 * Stand-in for RuStore's in-app review (ru.rustore.sdk:review), whose screen the RuStore app
 * shows. A review flow needs the RuStore app ("ru.vk.store") on the device. On the review screen
 * the player closes it without rating unless a test's own call playerRatesNextReview() says the
 * player rates.
 */
package ru.rustore.sdk.review;

import android.content.Context;
import android.content.pm.PackageManager;

import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.review.errors.RuStoreReviewCancelledException;

public class RuStoreReviewManager {
    public static final String RUSTORE_PACKAGE = "ru.vk.store";
    private static boolean ratesNext;

    private final Context context;

    RuStoreReviewManager(Context context) {
        this.context = context;
    }

    public static synchronized void playerRatesNextReview() {
        ratesNext = true;
    }

    private static synchronized boolean takeRating() {
        boolean rates = ratesNext;
        ratesNext = false;
        return rates;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo(RUSTORE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Task.forError(new RuStoreException("RuStore is not installed"));
        }
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(ReviewInfo reviewInfo) {
        if (reviewInfo.used) {
            return Task.forError(new RuStoreException("ReviewInfo already used"));
        }
        reviewInfo.used = true;
        return takeRating() ? Task.<Void>forResult(null) : Task.<Void>forError(new RuStoreReviewCancelledException());
    }
}
