/*
 * Checked exception that carries only an optional message and cause, both handed unchanged to
 * Exception; it adds no fields or behaviour of its own.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

public class DifferentHypervHostException extends Exception {

    public DifferentHypervHostException() {
    }

    public DifferentHypervHostException(String message) {
        super(message);
    }

    public DifferentHypervHostException(String message, Throwable cause) {
        super(message, cause);
    }

    public DifferentHypervHostException(Throwable cause) {
        super(cause);
    }

}
