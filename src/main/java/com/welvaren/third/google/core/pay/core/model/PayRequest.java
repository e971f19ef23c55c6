package com.welvaren.third.google.core.pay.core.model;

/**
 * 一次 Google 支付的请求
 */
public class PayRequest {
    /** the Play product to buy */
    public String productId = "";
    /** the game role that buys, sent to the prepay order */
    public String roleId = "";
    /** the game's own data, handed back by the game server with the order */
    public String callbackInfo = "";
}
