package com.company.product.lib.nimble.error.handler;

public class HpeNimbleApiException extends Exception {
    public HpeNimbleApiException() {
    }

    public HpeNimbleApiException(String message) {
        super(message);
    }

    public HpeNimbleApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public HpeNimbleApiException(Throwable cause) {
        super(cause);
    }
}
