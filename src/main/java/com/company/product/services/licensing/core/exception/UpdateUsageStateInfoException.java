/*
 * Checked exception whose constructors take a message and/or a cause and delegate to Exception;
 * there is no no-argument form.
 */
package com.company.product.services.licensing.core.exception;

public class UpdateUsageStateInfoException extends Exception {
    public UpdateUsageStateInfoException(String message) {
        super(message);
    }

    public UpdateUsageStateInfoException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateUsageStateInfoException(Throwable cause) {
        super(cause);
    }
}
