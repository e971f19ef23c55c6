package com.welvaren.utils.business;

import android.content.Context;

import com.welvaren.utils.business.report.ReportManager;

public class FNSDKUtils {

    /**
     * Logs a custom event of the category as {key: value}, through the SDK's event log.
     */
    public static void logFNCustomLogEvent(Context context, String category, String key, String value) {
        ReportManager.getInstance().ydCzEventLog(context, category,
                ReportManager.getEventValue(ReportManager.getKV(key, value)));
    }
}
