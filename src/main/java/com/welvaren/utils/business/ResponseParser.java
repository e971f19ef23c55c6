package com.welvaren.utils.business;

import org.json.JSONObject;

/**
 * 解析 SDK 服务端的返回：{"code":0,"msg":"..","data":{..}}
 */
public class ResponseParser {

    public interface ParseCallback {
        /** code 0: data is the envelope's "data" object, or null when it has none */
        void onSuccess(Object data);

        /** any other code, with the envelope's msg and the whole envelope */
        void onFailed(String msg, JSONObject json);

        /** a body that is no envelope, or an error thrown while handling it */
        void onException(Exception e);
    }

    public static void parse(String body, ParseCallback callback) {
        try {
            JSONObject json = new JSONObject(body);
            if (json.getInt("code") == 0) {
                callback.onSuccess(json.optJSONObject("data"));
            } else {
                callback.onFailed(json.optString("msg"), json);
            }
        } catch (Exception e) {
            callback.onException(e);
        }
    }
}
