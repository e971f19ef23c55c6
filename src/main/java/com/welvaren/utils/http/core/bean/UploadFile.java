/*
 * Describes one upload: form key, target URL, content value, optional file name and content type,
 * and options. Instances come only from UploadBuilder. Its build checks the URL, key and value and
 * returns null instead of throwing when one is missing. The finished object has getters only.
 */
package com.welvaren.utils.http.core.bean;

import com.welvaren.utils.Ut;
import com.welvaren.utils.http.HttpOptions;
import com.welvaren.utils.http.utils.HttpLog;

public class UploadFile {
    /** 上传文件的key*/
    private String key;
    /** 文件的内容*/
    private Object value;
    /** 上传文件的fileName*/
    private String fileName;
    /** 上传文件的contentType（格式）*/
    private String contentType;
    /** 上传文件的 options*/
    private HttpOptions options;
    /** 上传url*/
    private String url;

    /**
     * Private, so every instance has passed the checks in UploadBuilder.build.
     */
    private UploadFile(UploadBuilder up) {
        url = up.url;
        contentType = up.contentType;
        options = up.options;
        key = up.key;
        fileName = up.fileName;
        value = up.value;
    }

    public String getFileName() {
        return fileName;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public Object getValue() {
        return value;
    }

    public String getContentType() {
        return contentType;
    }

    public HttpOptions getOptions() {
        return options;
    }

    public static class UploadBuilder {
        private String key;
        private String fileName;
        private String url;
        private Object value;
        private HttpOptions options;
        private String contentType;
        private String mimeType;

        /**
         * Key and URL are fixed here; the other fields are set by the chained setters and stay
         * null when never set.
         */
        public UploadBuilder(String key, String url) {
            this.key = key;
            this.url = url;
        }

        /**
         * 配置上传的 option
         *
         * @param options
         *            上传的option
         * @return 返回参数
         */
        public UploadBuilder setOptions(HttpOptions options) {
            this.options = options;
            return this;
        }

        /**
         * 设置上传文件的 fileName
         *
         * @param fileName
         *            上传文件的名字
         * @return 返回参数
         */
        public UploadBuilder setFileName(String fileName) {
            // Not checked by build; the file name may stay null.
            this.fileName = fileName;
            return this;
        }

        /**
         * 设置上传文件的 contentType
         *
         * @param contentType
         *            上传文件的格式
         * @return 返回参数
         */
        public UploadBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * 设置要上传的数据内容
         *
         * @param value
         *            上传的内容
         *
         * @return 返回参数
         *
         */
        public UploadBuilder setValue(Object value) {
            this.value = value;
            return this;
        }

        /**
         * 构建上传的参数
         *
         * @return 上传文件，参数无效时返回null
         */
        public UploadFile build() {

            // The checks run in the order URL, key, value, and the first failure logs an error and
            // returns null. For example, an empty URL together with a null value logs only the URL
            // message.
            if (Ut.isStringEmpty(url)) {
                HttpLog.error("\u4f20\u5165\u7684\u4e0a\u4f20url \u65e0\u6548");

                return null;
            }

            if (Ut.isStringEmpty(key)) {
                HttpLog.error("\u4e0a\u4f20\u6587\u4ef6\u7684key \u4e0d\u53ef\u4e3a\u7a7a\uff1a" + mimeType + ",url:" + url);
                return null;
            }

            // Only null is rejected; an empty string or an empty array is accepted as content.
            if (value == null) {
                HttpLog.error("\u4e0a\u4f20\u5185\u5bb9\u4e3a\u7a7a...");
                return null;
            }

            return new UploadFile(this);
        }
    }
}
