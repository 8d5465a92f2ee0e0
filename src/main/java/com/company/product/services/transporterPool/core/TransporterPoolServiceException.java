/*
 * A checked exception thrown by TransporterPoolService, carrying either a wrapped failure as its
 * cause or a localized message from assertCanAddMore.
 */
package com.company.product.services.transporterPool.core;

public class TransporterPoolServiceException extends Exception {

    public TransporterPoolServiceException() {
    }

    public TransporterPoolServiceException(String message) {
            super(message);
    }

    public TransporterPoolServiceException(String message, Throwable cause) {
            super(message, cause);
    }

    public TransporterPoolServiceException(Throwable cause) {
            super(cause);
    }
}
