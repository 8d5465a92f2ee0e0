package com.company.product.api.services.tape.device.library;

public class TapeLibraryManagementException extends Exception {
    public TapeLibraryManagementException(String message) {
        super(message);
    }

    public TapeLibraryManagementException(Throwable cause) {
        super(cause);
    }
}
