/*
 * Fixed pair of skip-button switch and threshold, built by RealNameConfig.parse and read when a
 * real-name screen decides whether to offer Skip.
 */
package com.welvaren.base.plugin.base.extension.realname;

/**
 * 跳过按钮配置：threshold 为当天弹出多少次之后显示跳过按钮，0 或以下为立即显示
 */
public class SkipButtonConfig {
    private final boolean enabled;
    private final int threshold;

    public SkipButtonConfig(boolean enabled, int threshold) {
        this.enabled = enabled;
        this.threshold = threshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getThreshold() {
        return threshold;
    }
}
