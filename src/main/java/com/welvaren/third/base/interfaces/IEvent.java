package com.welvaren.third.base.interfaces;

import android.content.Context;

import com.welvaren.third.data.DataMap;

public interface IEvent extends ThirdPartyPlugin {
    void logEvent(Context context, String eventName, DataMap params);

    /**
     * @param params the event's params as JSON text
     */
    void logPurchaseEvent(Context context, String eventName, String params);
}
