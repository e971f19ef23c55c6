/* Stand-in for RuStore's RuStoreReviewManagerFactory (ru.rustore.sdk:review). */
package ru.rustore.sdk.review;

import android.content.Context;

public final class RuStoreReviewManagerFactory {
    private RuStoreReviewManagerFactory() {
    }

    public static RuStoreReviewManager create(Context context) {
        return new RuStoreReviewManager(context.getApplicationContext());
    }
}
