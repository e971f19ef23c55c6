/*
 * Sends analytics events to Firebase Analytics. init must run first, because it creates the
 * analytics instance that every other method uses. logEvent takes a DataMap and logPurchaseEvent
 * takes a JSON object string. Both copy each entry into a Bundle through put, which picks the
 * Bundle type for each value, and then log the Bundle under the given event name. setConsentMode
 * and initFireBasePredict use the same instance, one to set consent for every consent type and the
 * other to log a screen-view event for an activity.
 */
package com.welvaren.third.google.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvaren.third.base.interfaces.IEvent;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;
import com.welvaren.utils.Ut;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Google Firebase Analytics 打点
 */
public class GoogleEventImpl implements IEvent {

    /**
     * Null until init; logEvent, logPurchaseEvent, setConsentMode and initFireBasePredict all call
     * through it.
     */
    private FirebaseAnalytics analytics;

    @Override
    public boolean init(Context context, DataMap map, ResultCallback callback) {
        analytics = FirebaseAnalytics.getInstance(context);
        return true;
    }

    /**
     * Strings, whole numbers and decimals keep their kind; any other value is logged as its text.
     */
    @Override
    public void logEvent(Context context, String eventName, DataMap params) {
        Bundle bundle = new Bundle();
        // A null params map still logs the event, with an empty bundle.
        if (params != null) {
            for (String key : params.keySet()) {
                put(bundle, key, params.get(key));
            }
        }
        analytics.logEvent(eventName, bundle);
    }

    @Override
    public void logPurchaseEvent(Context context, String eventName, String params) {
        Bundle bundle = new Bundle();
        // Any failure while parsing or copying logs the exception and returns before logEvent, so
        // the event is not sent at all rather than sent with only part of its parameters.
        try {
            JSONObject json = new JSONObject(params);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(bundle, key, json.get(key));
            }
        } catch (Exception e) {
            Ut.logBaseException("GoogleEventImpl", e);
            return;
        }
        analytics.logEvent(eventName, bundle);
    }

    private static void put(Bundle bundle, String key, Object value) {
        // Integer and Long are stored as long, and other Numbers, such as a Double 9.99 from JSON
        // or a Float, as double. Everything else, Boolean true and null included, is stored as its
        // text, "true" or "null".
        if (value instanceof Integer || value instanceof Long) {
            bundle.putLong(key, ((Number) value).longValue());
        } else if (value instanceof Number) {
            bundle.putDouble(key, ((Number) value).doubleValue());
        } else {
            bundle.putString(key, String.valueOf(value));
        }
    }

    /**
     * Grants or denies every consent type at once.
     */
    public void setConsentMode(boolean isGrant) {
        FirebaseAnalytics.ConsentStatus status = isGrant
                ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
        // Keyed by the library's ConsentType enum, so looping over values() covers each consent
        // type the library defines without naming any.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        for (FirebaseAnalytics.ConsentType type : FirebaseAnalytics.ConsentType.values()) {
            consent.put(type, status);
        }
        analytics.setConsent(consent);
    }

    /**
     * Reports the game's screen, so predictions are made for the players of this activity.
     */
    public void initFireBasePredict(Activity activity) {
        Bundle bundle = new Bundle();
        // Uses the simple name as the screen name and the fully qualified name as the screen
        // class, e.g. MainActivity and its package-qualified name.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, activity.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getName());
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
