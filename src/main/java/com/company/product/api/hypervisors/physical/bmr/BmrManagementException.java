/*
 * A checked exception for bare metal recovery failures, so callers must catch or declare it. The
 * constructors that take a cause keep the underlying error in the stack trace.
 */
package com.company.product.api.hypervisors.physical.bmr;

/**
 * Thrown by the bare metal recovery of physical machines (bootable media and its image).
 */
@SuppressWarnings("serial")
public class BmrManagementException extends Exception {

    public BmrManagementException(String message) {
        super(message);
    }

    public BmrManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public BmrManagementException(Throwable cause) {
        super(cause);
    }
}
