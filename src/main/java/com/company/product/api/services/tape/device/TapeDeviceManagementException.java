package com.company.product.api.services.tape.device;

public class TapeDeviceManagementException extends Exception {
    public TapeDeviceManagementException(String message) {
        super(message);
    }

    public TapeDeviceManagementException(Throwable cause) {
        super(cause);
    }
}
