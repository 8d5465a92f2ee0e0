package com.company.product.api.services.tape.location;

public class TapeLocationManagementException extends Exception {
    public TapeLocationManagementException(String message) {
        super(message);
    }

    public TapeLocationManagementException(Throwable cause) {
        super(cause);
    }
}
