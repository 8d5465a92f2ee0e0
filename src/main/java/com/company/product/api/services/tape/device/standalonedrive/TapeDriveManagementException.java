package com.company.product.api.services.tape.device.standalonedrive;

public class TapeDriveManagementException extends Exception {
    public TapeDriveManagementException(String message) {
        super(message);
    }

    public TapeDriveManagementException(Throwable cause) {
        super(cause);
    }
}
