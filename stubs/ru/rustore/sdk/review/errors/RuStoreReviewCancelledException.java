/* Stand-in for RuStore's review errors (ru.rustore.sdk:review): the player closed the review. */
package ru.rustore.sdk.review.errors;

import ru.rustore.sdk.core.exception.RuStoreException;

public class RuStoreReviewCancelledException extends RuStoreException {
    public RuStoreReviewCancelledException() {
        super("Review cancelled");
    }
}
