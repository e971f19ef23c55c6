package com.lanvelor.common.thrid_sdk_factory;

/**
 * 插件调用的参数，以及插件回调带回的附加信息
 */
public class FNThirdSdkParams {
}
