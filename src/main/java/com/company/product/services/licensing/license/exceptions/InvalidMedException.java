/*
 * Checked exception with no-argument, message and message-plus-cause constructors, each forwarding
 * to Exception; there is no cause-only constructor.
 */
package com.company.product.services.licensing.license.exceptions;

public class InvalidMedException  extends Exception {
    public InvalidMedException() {
        super();
    }

    public InvalidMedException(String message) {
        super(message);
    }

    public InvalidMedException(String message, Throwable cause) {
        super(message, cause);
    }
}
