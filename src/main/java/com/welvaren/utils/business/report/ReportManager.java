package com.welvaren.utils.business.report;

import android.content.Context;

import com.welvaren.utils.Ut;

import org.json.JSONObject;

/**
 * SDK 打点。The report server is not part of this program, so events go to the device log.
 */
public class ReportManager {

    private static final String TAG = "ReportManager";
    private static ReportManager instance;

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    public void ydCzEventLog(Context context, String event, String value) {
        Ut.logBaseI(TAG, "event:" + event + ", value:" + value);
    }

    /**
     * The pairs from getKV as one JSON object's text.
     */
    public static String getEventValue(String[]... kvs) {
        JSONObject json = new JSONObject();
        try {
            for (String[] kv : kvs) {
                json.put(kv[0], kv[1]);
            }
        } catch (Exception e) {
            Ut.logBaseException(TAG, e);
        }
        return json.toString();
    }

    public static String[] getKV(String key, String value) {
        return new String[]{key, value};
    }
}
