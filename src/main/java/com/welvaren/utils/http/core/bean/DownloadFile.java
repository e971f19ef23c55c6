/*
 * Holds what one file download needs: the source URL, the name to save under, the target path,
 * per-download options, and a size and state string that can be set after creation. The extension
 * is taken from the save path when the object is built.
 */
package com.welvaren.utils.http.core.bean;

import com.welvaren.utils.Ut;
import com.welvaren.utils.http.HttpOptions;

/**
 * 下载文件
 */
public class DownloadFile {
    /** 文件名字*/
    private String name;
    /** 文件地址*/
    private String url;
    /** 文件扩展名，取自保存路径*/
    private String extension;
    /** 保存的文件路径*/
    private String path;
    /** 文件的size*/
    private long size;
    private String checksum;
    /** 当前状态*/
    private String state = "INIT";
    /** 下载文件的 options*/
    private HttpOptions options;

    public DownloadFile(String url, String name, String path, HttpOptions options) {
        super();
        this.url = url;
        this.name = name;
        this.path = path;
        this.options = options;
        // Worked out once here from the path passed in; path has no setter, so it stays consistent
        // with getPath.
        this.extension = Ut.getFileExtension(path);

    }

    public HttpOptions getOptions() {
        return options;
    }

    public void setSize(long length) {
        this.size = length;

    }

    /**更新文件状态*/
    public void setState(String s) {
        state = s;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getState() {
        return state;
    }

    public String getChecksum() {
        return checksum;
    }

}
