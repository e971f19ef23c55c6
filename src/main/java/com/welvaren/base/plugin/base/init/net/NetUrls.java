package com.welvaren.base.plugin.base.init.net;

import android.content.Context;

import com.welvaren.utils.Ut;

/**
 * SDK 服务端的接口地址，由 meta-data 中的服务端地址拼出
 */
public class NetUrls {

    /** meta-data key of the SDK server's base url, such as https://sdk.example.com */
    public static final String META_SERVER_URL = "com.welvaren.sdk.serverurl";

    /** 实名结果校验 */
    public static String sRealNameVerifiedCheckUrl = "";
    /** 原生实名提交 */
    public static String sRealNameNativeSubmitUrl = "";

    public static void init(Context context) {
        String server = Ut.getMetaDataString(context, META_SERVER_URL);
        sRealNameVerifiedCheckUrl = server + "/realname/verify";
        sRealNameNativeSubmitUrl = server + "/realname/submit";
    }
}
