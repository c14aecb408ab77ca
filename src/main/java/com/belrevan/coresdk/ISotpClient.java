/*
 * When set, it takes precedence over IHttpReq, and its answer is parsed as &-joined name=value
 * pairs.
 */
package com.belrevan.coresdk;

/**
 * The app's own channel to the server; when one is set, Core sends every request through it.
 */
public interface ISotpClient {
    String send(String url, String body) throws CoreException;
}
