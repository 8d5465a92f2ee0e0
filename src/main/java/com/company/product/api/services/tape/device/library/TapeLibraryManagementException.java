/*
 * The checked exception declared by create, getLibrary and update of TapeLibraryManagement. Its
 * constructors pass message and cause to Exception.
 */
package com.company.product.api.services.tape.device.library;

/**
 * Thrown by the remote API of tape libraries.
 */
@SuppressWarnings("serial")
public class TapeLibraryManagementException extends Exception {
    public TapeLibraryManagementException() {
    }

    public TapeLibraryManagementException(String message) {
        super(message);
    }

    public TapeLibraryManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryManagementException(Throwable cause) {
        super(cause);
    }
}
