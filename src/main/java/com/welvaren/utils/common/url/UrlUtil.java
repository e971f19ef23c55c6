package com.welvaren.utils.common.url;

public class UrlUtil {

    /**
     * Trims the url and folds repeated slashes in its path into one, keeping the scheme's "//".
     * Only urls without a query come here, so no query value is changed.
     */
    public static String formatUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        int start = trimmed.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        return trimmed.substring(0, start) + trimmed.substring(start).replaceAll("/{2,}", "/");
    }
}
