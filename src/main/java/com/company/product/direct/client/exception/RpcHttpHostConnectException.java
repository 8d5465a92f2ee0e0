/*
 * Unchecked exception that remoting proxies throw when the router host refused the connection; it
 * wraps the client's exception.
 */
package com.company.product.direct.client.exception;

/**
 * A remote router refused the connection; the cause is the error of the HTTP client.
 */
public class RpcHttpHostConnectException extends RuntimeException {

    public RpcHttpHostConnectException(Throwable cause) {
        super(cause);
    }
}
