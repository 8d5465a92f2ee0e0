package com.company.product.api.services.tape.pool;

public class TapeMediaPoolManagementException extends Exception {
    public TapeMediaPoolManagementException(String message) {
        super(message);
    }

    public TapeMediaPoolManagementException(Throwable cause) {
        super(cause);
    }
}
