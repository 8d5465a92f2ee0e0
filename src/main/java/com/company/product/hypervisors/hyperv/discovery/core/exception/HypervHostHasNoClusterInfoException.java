/*
 * Checked exception with no fields; its four constructors forward an optional message and cause
 * unchanged to Exception, so any detail travels only in those.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

public class HypervHostHasNoClusterInfoException extends Exception {

    public HypervHostHasNoClusterInfoException() {
    }

    public HypervHostHasNoClusterInfoException(String message) {
        super(message);
    }

    public HypervHostHasNoClusterInfoException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervHostHasNoClusterInfoException(Throwable cause) {
        super(cause);
    }
}
