/*
 * Thin entry point that forwards both the store-praise and the dialog calls to a single
 * StorePraiseImpl, so one manager reuses that object's popup and state.
 */
package com.welvaren.third.rustore.core.storePraise;

import android.content.Context;

import com.welvaren.third.callback.ResultCallback;

/**
 * RuStore Store Praise manager.
 * Delegates to StorePraiseImpl for core logic.
 */
public class StorePraiseManager {

    private final StorePraiseImpl impl = new StorePraiseImpl();

    public StorePraiseManager() {}

    public void showStorePraise(Context context, ResultCallback callback) {
        impl.showStorePraise(context, callback);
    }

    public void showPraiseDialog(Context context, StorePraiseCallback callback) {
        impl.showPraiseDialog(context, callback);
    }

    public void release(Context context) {
    }
}
