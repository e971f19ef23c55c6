package com.welvaren.third.base;

/**
 * 第三方 SDK 的配置信息，各模块继承后加上自己的开关
 */
public class SdkInfo {
    /** whether the game turned this SDK on */
    public boolean enabled;
}
