package com.welvaren.third.callback;

import com.welvaren.third.data.DataMap;

public interface ResultCallback {
    /**
     * @param type 0 success, 1 failure, 2 cancel
     */
    void onCallback(int type, String message, DataMap dataMap);
}
