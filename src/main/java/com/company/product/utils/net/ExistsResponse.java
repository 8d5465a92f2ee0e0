/*
 * Immutable result of the HTTP existence check, built once and read through getters.
 */
package com.company.product.utils.net;

import com.company.product.services.core.annotations.N;

import java.net.URL;

/**
 * Outcome of checking whether a URL can be downloaded: the HTTP answer and the URL it came from
 * after redirects, or the exception that prevented one (then the code is 0 and the URL null).
 */
public class ExistsResponse {
    private final URL targetUrl;
    /**
     * True only for a 2xx answer. A 404 gives false with httpCode 404 and no exception, which
     * tells a missing file apart from a network failure.
     */
    private final boolean exists;
    private final int httpCode;
    private final String httpMessage;
    private final long contentLength;
    private final Exception exception;

    /**
     * Nothing is validated; callers pass null for the URL, message and exception as each case
     * requires.
     */
    public ExistsResponse(@N URL targetUrl, boolean exists, int httpCode, @N String httpMessage, long contentLength, @N Exception exception) {
        this.targetUrl = targetUrl;
        this.exists = exists;
        this.httpCode = httpCode;
        this.httpMessage = httpMessage;
        this.contentLength = contentLength;
        this.exception = exception;
    }

    public URL getTargetUrl() {
        return targetUrl;
    }

    public boolean isExists() {
        return exists;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getHttpMessage() {
        return httpMessage;
    }

    /**
     * Bytes the server announces, -1 when unknown.
     */
    public long getContentLength() {
        return contentLength;
    }

    public Exception getException() {
        return exception;
    }
}
