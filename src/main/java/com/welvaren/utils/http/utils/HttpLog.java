/*
 * Writes error messages to the Android log under the tag "HttpLog". A null message is printed as
 * "null".
 */
package com.welvaren.utils.http.utils;

import android.util.Log;

public class HttpLog {
    private static final String TAG = "HttpLog";

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
