/*
 * Core.httpPost is the default; a CoreException thrown by any replacement propagates out of the
 * Core call.
 */
package com.belrevan.coresdk;

/**
 * Posts a form-encoded body to a URL and returns the answer's body.
 */
public interface IHttpReq {
    String post(String url, String body) throws CoreException;
}
