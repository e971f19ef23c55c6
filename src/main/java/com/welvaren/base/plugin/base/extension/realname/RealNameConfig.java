/*
 * Holds the real-name verification settings read from the init answer and gives them out through
 * getters. parse fills the fields in place and returns the same object, so callers use the result
 * of parse and treat null as having no real-name section. String fields start empty rather than
 * null, and the skip-button settings stay null unless the answer has a skip_button object.
 */
package com.welvaren.base.plugin.base.extension.realname;

import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.utils.Ut;
import com.welvaren.utils.http.core.bean.UrlBuilder;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 实名制配置，取自初始化返回中的 "realname" 部分：
 * {"enable":1, "type":"funtap"|"travellet", "scope":"all"|"newly", "location":"..",
 * "check_url":"..", "token":"..", "launch_url":"..", "manual_url":"..", "extra_info":"..",
 * "skip_button":{"enable":1, "threshold":3}}
 */
public class RealNameConfig {

    private boolean enabled;
    private String type = "";
    private String scope = "";
    private String location = "";
    private String checkUrl = "";
    private String token = "";
    private String launchUrl = "";
    private String manualUrl = "";
    private String extraInfo = "";
    private SkipButtonConfig skipButtonConfig;

    /**
     * Fills this config from the init answer's "realname" object, or returns null when the
     * answer has none.
     */
    public RealNameConfig parse(JSONObject response) {
        JSONObject json = Ut.getJsonObject(response, "realname");
        if (json == null) {
            return null;
        }
        // Only the number 1 turns the feature on; any other value, such as 2, leaves it off.
        enabled = Ut.getJsonInt(json, "enable", 0) == 1;
        type = Ut.getJsonString(json, "type", "");
        scope = Ut.getJsonString(json, "scope", "");
        location = Ut.getJsonString(json, "location", "");
        checkUrl = Ut.getJsonString(json, "check_url", "");
        token = Ut.getJsonString(json, "token", "");
        launchUrl = Ut.getJsonString(json, "launch_url", "");
        manualUrl = Ut.getJsonString(json, "manual_url", "");
        extraInfo = Ut.getJsonString(json, "extra_info", "");
        JSONObject skip = Ut.getJsonObject(json, "skip_button");
        if (skip != null) {
            // The skip button is enabled only when enable is exactly 1. A threshold of 3 shows the
            // skip button after three abnormal results today.
            skipButtonConfig = new SkipButtonConfig(Ut.getJsonInt(skip, "enable", 0) == 1,
                    Ut.getJsonInt(skip, "threshold", 0));
        }
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFuntap() {
        // The comparison ignores case, so "FunTap" also matches. An empty type matches neither
        // kind.
        return "funtap".equalsIgnoreCase(type);
    }

    public boolean isTravellet() {
        return "travellet".equalsIgnoreCase(type);
    }

    public String getScope() {
        return scope;
    }

    public String getLocation() {
        return location;
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public String getToken() {
        return token;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    /**
     * The manual url with the params appended as its query.
     */
    public String getManualUrl(SsjjHaiWaiParams params) {
        // Returns the stored url unchanged when there are no params to append or no url to append
        // them to.
        if (params == null || params.keySet().isEmpty() || Ut.isStringEmpty(manualUrl)) {
            return manualUrl;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : params.keySet()) {
            // Null values become empty strings, so each key still appears in the query. The
            // LinkedHashMap keeps the params in their insertion order.
            map.put(key, params.get(key) == null ? "" : params.get(key));
        }
        return UrlBuilder.append(manualUrl, map);
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public SkipButtonConfig getSkipButtonConfig() {
        return skipButtonConfig;
    }
}
