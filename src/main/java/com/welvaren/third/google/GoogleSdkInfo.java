/*
 * Adds one switch per Google module to the shared enabled flag; each starts false until set.
 */
package com.welvaren.third.google;

import com.welvaren.third.base.SdkInfo;

/**
 * Google SDK 的配置信息：各模块的开关
 */
public class GoogleSdkInfo extends SdkInfo {
    public boolean useLogin;
    public boolean usePurchase;
    public boolean useIntegrity;
    public boolean usePush;
    public boolean usePGS;
    public boolean useEvent;
}
