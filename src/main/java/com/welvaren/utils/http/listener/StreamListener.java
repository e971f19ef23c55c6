package com.welvaren.utils.http.listener;

/**
 * Listener of a streamed response, kept by ResponseStream.
 */
public interface StreamListener {
}
