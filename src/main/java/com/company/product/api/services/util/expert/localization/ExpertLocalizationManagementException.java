/*
 * A checked exception for localization module calls; its four constructors mirror those of
 * Exception, so a caller can pass a message, a cause, both or neither.
 */
package com.company.product.api.services.util.expert.localization;

/**
 * Thrown by the remote API of expert localization.
 */
@SuppressWarnings("serial")
public class ExpertLocalizationManagementException extends Exception {
    public ExpertLocalizationManagementException() {
    }

    public ExpertLocalizationManagementException(String message) {
        super(message);
    }

    public ExpertLocalizationManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpertLocalizationManagementException(Throwable cause) {
        super(cause);
    }
}
