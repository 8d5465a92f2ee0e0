/*
 * Checked exception that the search service and DAO use to wrap any failure as its cause; its
 * constructors pass straight through to Exception's.
 */
package com.company.product.services.globalsearch.facade;

public class GlobalSearchServiceException extends Exception {

    public GlobalSearchServiceException() {
    }

    public GlobalSearchServiceException(String message) {
        super(message);
    }

    public GlobalSearchServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GlobalSearchServiceException(Throwable cause) {
        super(cause);
    }

    public GlobalSearchServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
