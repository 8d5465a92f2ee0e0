/*
 * A checked exception for automation workflow calls; its four constructors mirror those of
 * Exception, taking a message, a cause, both or neither.
 */
package com.company.product.api.services.util.expert.automation;

/**
 * Thrown by the remote API of expert automation.
 */
@SuppressWarnings("serial")
public class ExpertAutomationException extends Exception {
    public ExpertAutomationException() {
    }

    public ExpertAutomationException(String message) {
        super(message);
    }

    public ExpertAutomationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpertAutomationException(Throwable cause) {
        super(cause);
    }
}
