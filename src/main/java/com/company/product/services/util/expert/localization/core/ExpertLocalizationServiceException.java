/*
 * Checked exception that the localization service throws both for its own localized validation
 * messages and to wrap any Throwable from lower layers.
 */
package com.company.product.services.util.expert.localization.core;

public class ExpertLocalizationServiceException extends Exception {
    public ExpertLocalizationServiceException() { super(); }

    public ExpertLocalizationServiceException(String message) { super(message); }

    public ExpertLocalizationServiceException(String message,
                                              Throwable  cause) { super(message, cause); }

    /**
     * Used by the service's catch blocks. Throwable sets the message to the cause's toString.
     */
    public ExpertLocalizationServiceException(Throwable cause) { super(cause); }

    public ExpertLocalizationServiceException(String    message,
                                              Throwable cause,
                                              boolean   enableSuppression,
                                              boolean   writableStackTrace) { super(message,
                                                                                    cause,
                                                                                    enableSuppression,
                                                                                    writableStackTrace); }
}
