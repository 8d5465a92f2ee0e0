/*
 * Unchecked exception that remoting proxies throw when connecting to the router timed out; it
 * wraps the client's exception.
 */
package com.company.product.direct.client.exception;

/**
 * A remote router could not be connected to within the connect timeout; the cause is the timeout
 * of the HTTP client.
 */
public class RpcConnectTimeoutException extends RuntimeException {

    public RpcConnectTimeoutException(Throwable cause) {
        super(cause);
    }
}
