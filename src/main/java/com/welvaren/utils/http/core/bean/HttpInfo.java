/*
 * Describes one outgoing HTTP request: URL, method, content type, headers, body parameters, files
 * to download or upload, plus flags and a tag. Requests are normally made with Builder, which
 * starts with empty collections, checks URL and method unless files are attached, and hands its
 * own objects to the package-private constructor. After that, getReqUrl rebuilds the final URL on
 * every call. convertToEncryptedFormat can replace the params with a single signed JSON entry.
 * copy and deepCopy derive new requests that either share or duplicate the parameter and header
 * maps.
 */
package com.welvaren.utils.http.core.bean;

import com.welvaren.utils.Ut;
import com.welvaren.utils.business.device.DeviceInfo;
import com.welvaren.utils.common.url.UrlUtil;
import com.welvaren.utils.http.HttpOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * http请求信息
 */
public class HttpInfo {

    /**
     * MIME types a request can declare; value() gives the header string, for example JSON.value()
     * is application/json.
     */
    public enum ContentType {
        /** Content-Type : application/x-www-form-urlencoded*/
        FORM("application/x-www-form-urlencoded"),
        /** Content-Type : application/json*/
        JSON("application/json"),
        /** Content-Type : application/octet-stream*/
        STREAM("application/octet-stream"),
        /** Content-Type : text/x-markdown*/
        MARKDOWN("text/x-markdown"),
        /** Content-Type : text/xml*/
        XML("text/xml"),
        /** Content-Type : multipart/form-data */
        FORM_DATA("multipart/form-data"),
        /** Content-Type : application/soap+xml */
        SOAP("application/soap+xml");

        private final String mValue;

        ContentType(String mValue) {
            this.mValue = mValue;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * toString returns the same verb as value(), so putting a method into a string yields the bare
     * verb, for example POST.
     */
    public enum HttpMethod {
        /** HTTP GET method. */
        GET("GET"),
        /** HTTP POST method. */
        POST("POST"),
        /** HTTP PUT method. */
        PUT("PUT"),
        /** HTTP COPY method. */
        COPY("COPY"),
        /** HTTP DELETE method. */
        DELETE("DELETE");

        private final String value;

        private HttpMethod(String val) {
            this.value = val;
        }

        @Override
        public String toString() {
            return value;
        }

        public String value() {
            return value;
        }

    }

    /** 请求url*/
    private String reqUrl;

    /** 请求body参数*/
    private RequestParams param;
    /** 请求的http方式，默认：GET*/
    private HttpInfo.HttpMethod method = HttpMethod.GET;
    /** 请求头*/
    private Map<String, String> heads;
    /** 请求的Content-type 默认：form*/
    private HttpInfo.ContentType contentType = ContentType.FORM;
    /** 需要下载的资源*/
    private ArrayList<DownloadFile> downloadList = new ArrayList<>();
    /** 请求的标签*/
    private String requestTag;
    /**
     * Null for instances made with the URL-only constructor; getUpLoadList creates it on first
     * use.
     */
    private ArrayList<UploadFile> uploadList;
    /**
     * Encoding passed to Builder.encode and returned by getReqEncode; null when never set.
     */
    private String encode;
    /**true使用http bgp*/
    private boolean isUseBgp;
    /**是否是加载html的请求*/
    private boolean isLoadHtml;
    /**是否是webView的网络请求*/
    private boolean isWebViewRequest;

    /**
     * Filled by Builder.redirectUrlParam, which also writes each of its entries into param.
     */
    private Map<String, String> redirectUrlParam;

    /**
     * Leaves param, heads and uploadList null and method at GET; copy and deepCopy overwrite these
     * fields right after calling it.
     */
    HttpInfo(String reqUrl) {
        this.reqUrl = reqUrl;
    }

    /**
     * Takes the builder's maps and lists by reference, so later changes made through the same
     * Builder also appear in this request. method is copied even when null, replacing the GET
     * default.
     */
    HttpInfo(Builder builder) {
        this.reqUrl = builder.reqUrl;
        this.param = builder.param;
        this.heads = builder.heads;
        this.method = builder.method;
        this.contentType = builder.contentType;
        this.downloadList = builder.downloadList;
        this.requestTag = builder.requestTag;
        this.uploadList = builder.uploadList;
        this.encode = builder.encode;
        this.isUseBgp = builder.isUseBgp;
        this.isLoadHtml = builder.isLoadHtml;
        this.redirectUrlParam = builder.redirectUrlParam;
        this.isWebViewRequest = builder.isWebViewRequest;
    }

    /**
     * Wraps all body params into one JSON string stored under the decoded key. It then sets a
     * Signature header built from an MD5 of the JSON, the Timestamp header and the device sign
     * key. If that key is already in the params the method returns at once, so a second call does
     * not wrap the JSON again.
     */
    public void convertToEncryptedFormat() {
        if (getParam().getParams().containsKey(Ut.decodeBase64ToString("c3lkYXRh"))) {
            return;
        }

        // Serialise before clearing, otherwise the JSON would be built from empty maps. Object
        // params are part of the JSON, so they are cleared too.
        String json = getParam().toJson();
        getParam().getParams().clear();
        getParam().getObjectParams().clear();
        // After this line the params map holds exactly one entry, and the object map is empty.
        getParam().putParam(Ut.decodeBase64ToString("c3lkYXRh"), json);

        // param and heads must be non-null, and the Timestamp header must already be set, since
        // its value is part of the hashed string.
        String md5 = Ut.md5(json + getHeads().get("Timestamp") + DeviceInfo.getInstance().getSignKey());
        String encryptedSignature = Ut.randomBase64Encrypt(md5);

        // put replaces any earlier Signature header, so re-signing after a change overwrites the
        // old value.
        getHeads().put("Signature", encryptedSignature);
    }

    /**
     * 复制请求信息
     *
     * @param source
     *            请求信息
     * @return 返回信息
     */
    public HttpInfo copy(HttpInfo source) {
        // A null new URL makes the result keep source's URL.
        return copy(source, null);
    }

    /**
     * The result is built from source, not from this. An empty newUrl falls back to
     * source's URL. param, heads and the download and upload lists are shared, not duplicated,
     * so edits to one request show in the other.
     */
    public HttpInfo copy(HttpInfo source, String newUrl) {
        HttpInfo result = new HttpInfo(newUrl);
        if (!Ut.isStringEmpty(newUrl)) {
            result.reqUrl = newUrl;
        } else {
            result.reqUrl = source.reqUrl;
        }
        result.param = source.param;
        result.heads = source.heads;
        result.method = source.method;
        result.contentType = source.contentType;
        result.downloadList = source.downloadList;
        result.uploadList = source.uploadList;
        result.requestTag = source.requestTag;
        result.encode = source.encode;
        result.isUseBgp = source.isUseBgp;
        result.isLoadHtml = source.isLoadHtml;
        result.isWebViewRequest = source.isWebViewRequest;
        result.redirectUrlParam = source.redirectUrlParam;
        return result;
    }

    /**
     * param and heads get fresh maps, so the copy can be re-signed or changed without touching
     * this request. The download and upload lists and the redirect map are still shared.
     */
    public HttpInfo deepCopy() {
        // 直接使用对象 重新new一个对象
        HttpInfo result = new HttpInfo(this.reqUrl);

        // The fresh maps are assigned before the try. Even if copying fails, the result has
        // non-null param and heads, and when this.heads is null the copy still gets an empty map.
        result.param = new RequestParams();
        result.heads = new LinkedHashMap<>();

        try {

            if (this.param != null && this.param.getParams() != null) {

                Set<Entry<String, String>> entrySet = this.param.getParams().entrySet();

                for (Entry<String, String> entry : entrySet) {

                    // putParam skips empty keys and stores null values as empty strings.
                    result.param.putParam(entry.getKey(), entry.getValue());

                }
                // Only the map is new; its object values are the same instances, so mutable
                // objects inside stay shared.
                result.param.getObjectParams().putAll(this.param.getObjectParams());
            }

            if (this.heads != null) {

                Set<Entry<String, String>> entrySet = this.heads.entrySet();

                for (Entry<String, String> entry : entrySet) {

                    result.heads.put(entry.getKey(), entry.getValue());

                }

            }

            // Only the two maps above are duplicated. These fields, including both file lists and
            // the redirect map, point to the same objects as this request.
            result.method = this.method;
            result.contentType = this.contentType;
            result.downloadList = this.downloadList;
            result.uploadList = this.uploadList;
            result.requestTag = this.requestTag;
            result.encode = this.encode;
            result.isUseBgp = this.isUseBgp;
            result.isLoadHtml = this.isLoadHtml;
            result.isWebViewRequest = this.isWebViewRequest;
            result.redirectUrlParam = this.redirectUrlParam;

        } catch (Exception e) {
            // On failure the stack trace is printed and the partly filled result is still
            // returned. Fields after the failing step keep their defaults, such as method GET.
            e.printStackTrace();
        }

        return result;

    }

    public HttpInfo.ContentType getContentType() {
        return contentType;
    }

    /**
     * Creates the list on demand, so callers get a non-null list they can add to.
     */
    public List<DownloadFile> getDownLoadList() {

        if (null == downloadList) {
            downloadList = new ArrayList<>();
        }

        return downloadList;
    }

    public Map<String, String> getHeads() {
        return heads;
    }

    public HttpInfo.HttpMethod getMethod() {
        return method;
    }

    public RequestParams getParam() {
        return param;
    }

    public Map<String, String> getRedirectUrlParam() {
        return redirectUrlParam;
    }

    public String getReqEncode() {
        return encode;
    }

    /**
     * Does not return the stored URL directly. A UrlBuilder combines it with the method and the
     * params as they are at call time, on every call.
     */
    public String getReqUrl() {
        UrlBuilder builder = new UrlBuilder(reqUrl, method, param);
        return builder.build();
    }

    public String getRequestTag() {
        return requestTag;
    }

    /**
     * Same lazy creation as getDownLoadList, needed because the URL-only constructor leaves this
     * list null.
     */
    public ArrayList<UploadFile> getUpLoadList() {
        if (uploadList == null) {
            uploadList = new ArrayList<>();
        }
        return uploadList;
    }

    public boolean isLoadHtml() {
        return isLoadHtml;
    }

    public boolean isUseBgp() {
        return isUseBgp;
    }

    public boolean isWebViewRequest() {
        return isWebViewRequest;
    }

    /**
     * Ignored when heads is null or the name is empty; unlike Builder.addHead, a null value is
     * stored as is.
     */
    public void putHead(String entry, String value) {
        if (heads != null && !Ut.isStringEmpty(entry)) {
            heads.put(entry, value);
        }
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * Collects request settings step by step. Unlike a directly constructed HttpInfo, isUseBgp
     * starts true and method has no default, so it is null until method() is called.
     */
    public static class Builder {
        private String reqUrl;
        /** 请求body参数*/
        private RequestParams param;
        /** 请求的http方式*/
        private HttpInfo.HttpMethod method;
        /** 请求头*/
        private Map<String, String> heads;
        /** 请求的Content-type 默认：form*/
        private HttpInfo.ContentType contentType = ContentType.FORM;
        /** 需要下载的资源*/
        private ArrayList<DownloadFile> downloadList;
        /** 请求的标签**/
        private String requestTag;
        private ArrayList<UploadFile> uploadList;
        private String encode;
        /**true使用http bgp**/
        private boolean isUseBgp = true;
        /**是否是加载html的请求**/
        private boolean isLoadHtml = false;
        private Map<String, String> redirectUrlParam;
        /**是否是webView的网络请求**/
        private boolean isWebViewRequest = false;

        /**
         * Every collection starts empty here, so the add and param methods find non-null targets.
         */
        public Builder() {
            param = new RequestParams();
            heads = new LinkedHashMap<>();
            downloadList = new ArrayList<>();
            uploadList = new ArrayList<>();
            redirectUrlParam = new HashMap<>();
        }

        /**
         * Called by build only for requests without files, since the builder gives method no
         * default.
         */
        private void checkMethod() {
            if (null == method) {
                throw new IllegalStateException("request method is null or empty");
            }

        }

        /**
         * Rejects a null or empty URL with IllegalStateException.
         */
        private void checkUrl(String url) {
            if (Ut.isStringEmpty(url)) {
                throw new IllegalStateException("url is null or empty");
            }
        }

        /**
         * 添加下载文件
         *
         * @param df
         *            文件信息
         * @return 返回参数 构建者模式
         */
        public Builder addDownLoadFile(DownloadFile df) {

            // The list is created before the null check, so a null file still leaves a non-null
            // list but adds nothing.
            if (downloadList == null) {
                downloadList = new ArrayList<>();
            }
            if (df == null) {
                return this;
            }

            downloadList.add(df);
            return this;
        }

        /**
         * 添加下载文件
         *
         * @param url
         *            文件地址
         * @param name
         *            文件保存的名字
         * @param path
         *            文件保存的路径
         * @param config
         *            下载文件的配置
         * @return 返回参数 构建者模式
         */
        public Builder addDownLoadFile(String url, String name, String path, HttpOptions config) {
            // Any empty url, name or path drops the file silently and returns the builder
            // unchanged.
            if (Ut.isStringEmpty(url)) {
                return this;
            }
            if (Ut.isStringEmpty(name)) {
                return this;
            }
            if (Ut.isStringEmpty(path)) {
                return this;
            }
            return addDownLoadFile(new DownloadFile(url, name, path, config));
        }

        /**
         * 添加请求的头信息
         *
         * @param key
         *            key
         * @param value
         *            value
         * @return 返回参数 构建者模式
         */
        public Builder addHead(String key, String value) {
            // Empty keys are skipped and a null value is stored as an empty string. A repeated key
            // replaces the earlier value but keeps its first position in the LinkedHashMap.
            if (heads != null && !Ut.isStringEmpty(key)) {
                heads.put(key, value == null ? "" : value);
            }
            return this;
        }

        /**
         * 添加请求的头信息
         *
         * @param map
         *            头部信息
         * @return 返回参数 构建者模式
         */
        public Builder addHead(Map<String, String> map) {
            // Applies the addHead rules to each entry; a null or empty map is a no-op.
            if (heads != null && map != null && map.size() > 0) {
                for (String key : map.keySet()) {
                    if (!Ut.isStringEmpty(key)) {
                        String value = map.get(key) == null ? "" : map.get(key);
                        heads.put(key, value);
                    }
                }
            }
            return this;
        }

        /***
         * 添加上传文件
         *
         * @param uf
         *            文件上传的info
         * @return 返回参数 构建者模式
         */
        public Builder addUploadFile(UploadFile uf) {
            // A null upload, such as one rejected by UploadBuilder.build, is not added.
            if (uploadList == null) {
                uploadList = new ArrayList<>();
            }

            if (uf == null) {
                return this;
            }
            uploadList.add(uf);
            return this;
        }

        /**
         * 添加上传文件
         *
         * @param key
         *            上传文件对应的key
         * @param url
         *            上传的url
         * @param value
         *            上传的内容
         * @param config
         *            上传配置
         * @return 返回参数 构建者模式
         */
        public Builder addUploadFile(String key, String url, Object value, HttpOptions config) {
            // Empty key or URL is skipped here. If value is null, build returns null, and
            // addUploadFile then drops that null, so nothing is added either way.
            if (Ut.isStringEmpty(key)) {
                return this;
            }
            if (Ut.isStringEmpty(url)) {
                return this;
            }

            UploadFile.UploadBuilder builder = new UploadFile.UploadBuilder(key, url);
            builder.setValue(value).setOptions(config);

            UploadFile upLoadFile = builder.build();

            return addUploadFile(upLoadFile);
        }

        /**
         * 构建 网络请求
         *
         * @return 返回参数 构建者模式
         */
        public HttpInfo build() {

            // Requests with at least one download or upload skip the URL and method checks, so
            // they may be built with a null URL and null method. Otherwise a builder with a URL
            // but no method() call throws IllegalStateException.
            if (downloadList != null && downloadList.size() > 0) {
                return new HttpInfo(this);
            }
            if (uploadList != null && uploadList.size() > 0) {
                return new HttpInfo(this);
            }
            checkUrl(reqUrl);
            checkMethod();
            return new HttpInfo(this);
        }

        /**
         * 设置 请求的contentType
         *
         * @param consumes
         *            请求的contentType
         * @return 返回参数 构建者模式
         */
        public Builder contentType(HttpInfo.ContentType consumes) {
            // Null keeps the current type, which is FORM by default.
            if (consumes != null) {
                contentType = consumes;
            }
            return this;
        }

        /**
         * 构建者模式 设置编码方式
         *
         * @return 返回参数 构建者模式
         */
        public Builder encode(String encode) {
            this.encode = encode;
            return this;
        }

        /**
         * 构建者模式 设置是否是加载html的请求
         *
         * @param isLoadHtml
         *            是否是加载html的请求
         * @return 返回参数 构建者模式
         */
        public Builder isLoadHtml(boolean isLoadHtml) {
            this.isLoadHtml = isLoadHtml;
            return this;
        }

        /**
         * 构建者模式 设置是否是webview请求
         *
         * @param isWebViewRequest
         *            是否是webview请求
         * @return 返回参数 构建者模式
         */
        public Builder isWebViewRequest(boolean isWebViewRequest) {
            this.isWebViewRequest = isWebViewRequest;
            return this;
        }

        /**
         * 构建者模式 设置请求的http方式
         *
         * @param mh
         *            请求的http方式 {@link HttpInfo.HttpMethod}
         * @return 返回参数 构建者模式
         */
        public Builder method(HttpInfo.HttpMethod mh) {
            // Null is ignored, keeping any method set earlier.
            if (mh != null) {
                this.method = mh;
            }

            return this;
        }

        /**
         * 添加请求参数
         *
         * @param key
         *            参数对应的key
         * @param value
         *            参数
         * @return 返回参数 构建者模式
         */
        public Builder param(String key, String value) {
            // Empty keys are dropped; putParam turns a null value into an empty string.
            if (param != null && !Ut.isStringEmpty(key)) {
                param.putParam(key, value);
            }

            return this;
        }

        /**
         * 添加请求参数
         *
         * @param map
         *            参数
         * @return 返回参数 构建者模式
         */
        public Builder param(Map<String, String> map) {
            // putAll skips empty keys and replaces null values with empty strings; a null map adds
            // nothing.
            if (param != null) {
                param.putAll(map);
            }
            return this;
        }

        /**
         * 添加请求参数
         *
         * @param key
         *            key
         * @param value
         *            value
         * @return 返回参数 构建者模式
         */
        public Builder paramObj(String key, Object value) {
            // Objects go to the separate object map, which RequestParams.toJson writes after the
            // string params in their JSON form.
            if (param != null && !Ut.isStringEmpty(key)) {
                param.putObject(key, value);
            }

            return this;
        }

        /**
         * 添加跳转链接参数
         *
         * @param key
         *            key
         * @param value
         *            value
         * @return 返回参数 构建者模式
         */
        public Builder redirectUrlParam(String key, String value) {
            // Writes the pair both as a body param and into the redirect map. In param a null
            // value becomes an empty string, while the redirect map keeps the null.
            if (param != null && !Ut.isStringEmpty(key)) {
                param.putParam(key, value);
                redirectUrlParam.put(key, value);
            }
            return this;
        }

        /***
         * 构建者模式 设置请求的标签
         *
         * @param tag
         *            请求的标签
         * @return 返回参数 构建者模式
         */
        public Builder tag(String tag) {
            this.requestTag = tag;
            return this;
        }

        /**
         * 构建者模式 设置请求的url
         *
         * @param reqUrl
         *            url
         *
         * @return 返回参数 构建者模式
         */
        public Builder url(String reqUrl) {
            // Null leaves the previous URL in place. A URL containing ? is kept exactly as given;
            // any other URL is passed through UrlUtil.formatUrl.
            if (reqUrl != null) {
                if (reqUrl.contains("?")) {
                    this.reqUrl = reqUrl;
                } else {
                    this.reqUrl = UrlUtil.formatUrl(reqUrl);
                }

            }
            return this;
        }

        /**
         * 构建者模式 是否使用bgp
         *
         * @param isUseBgp
         *            是否使用bgp
         *
         * @return 返回参数 构建者模式
         */
        public Builder useBgp(boolean isUseBgp) {
            this.isUseBgp = isUseBgp;
            return this;
        }
    }

}
