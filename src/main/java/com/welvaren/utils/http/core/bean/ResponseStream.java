/*
 * Mutable holder for a streamed HTTP response: the input stream, status code, content length,
 * chunked flag, retry count, a listener and a tag, plus cancelled and done flags. Every field
 * starts at its Java default and changes only through its setter. The class itself never reads
 * from or closes the stream.
 */
package com.welvaren.utils.http.core.bean;

import com.welvaren.utils.http.listener.StreamListener;

import java.io.InputStream;

public class ResponseStream {

    private boolean cancelled;
    private InputStream stream;
    private StreamListener listener;
    private boolean done;
    private String tag;
    private int statusCode;
    private boolean chunked;
    /**
     * Zero until setContentLength is called; as an int it holds lengths up to Integer.MAX_VALUE.
     */
    private int contentLength;
    private int retryCount;

    public ResponseStream() {
    }

    public InputStream getStream() {
        return stream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setListener(StreamListener listener) {
        this.listener = listener;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int len) {
        this.contentLength = len;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

}
