/*
 * Exception that SupportBundleService throws around any failure; it extends
 * GenericServiceException, and each constructor passes its message and cause straight to the
 * parent.
 */
package com.company.product.services.support.bundle;

import com.company.product.services.core.service.GenericServiceException;

public class SupportBundleServiceException extends GenericServiceException {
    public SupportBundleServiceException() {
    }

    public SupportBundleServiceException(String message) {
        super(message);
    }

    public SupportBundleServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SupportBundleServiceException(Throwable cause) {
        super(cause);
    }
}
