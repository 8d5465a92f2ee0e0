/*
 * The checked exception of the standalone drive API, separate from the library and device
 * exceptions. Its constructors forward message and cause to Exception.
 */
package com.company.product.api.services.tape.device.standalonedrive;

/**
 * Thrown by the remote API of standalone tape drives.
 */
@SuppressWarnings("serial")
public class TapeDriveManagementException extends Exception {
    public TapeDriveManagementException() {
    }

    public TapeDriveManagementException(String message) {
        super(message);
    }

    public TapeDriveManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveManagementException(Throwable cause) {
        super(cause);
    }
}
