/*
 * Checked exception with no state of its own. Its four constructors pass an optional message and
 * cause straight to Exception, so callers must declare or catch it.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

public class AboveSupportedHypervHostVersionException extends Exception {

    public AboveSupportedHypervHostVersionException() {
    }

    public AboveSupportedHypervHostVersionException(String message) {
        super(message);
    }

    public AboveSupportedHypervHostVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public AboveSupportedHypervHostVersionException(Throwable cause) {
        super(cause);
    }

}
