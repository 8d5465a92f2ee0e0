/*
 * Checked exception for the product-qualified-lead service layer; each constructor forwards its
 * arguments unchanged to the matching Exception constructor.
 */
package com.company.product.services.home.pql.core;

public class ProductQualifiedLeadServiceException extends Exception {

    public ProductQualifiedLeadServiceException() {
        super();
    }

    public ProductQualifiedLeadServiceException(String message) {
        super(message);
    }

    public ProductQualifiedLeadServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductQualifiedLeadServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace skips capturing a stack trace, and false for
     * enableSuppression makes addSuppressed ignore later suppressed exceptions.
     */
    public ProductQualifiedLeadServiceException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
