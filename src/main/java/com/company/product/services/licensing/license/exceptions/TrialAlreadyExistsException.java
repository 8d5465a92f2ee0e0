/*
 * Checked exception with the four usual constructors, each passing message and cause straight to
 * Exception; callers must catch or declare it.
 */
package com.company.product.services.licensing.license.exceptions;

public class TrialAlreadyExistsException extends Exception {
    public TrialAlreadyExistsException() {
        super();
    }

    public TrialAlreadyExistsException(String message) {
        super(message);
    }

    public TrialAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public TrialAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
