/*
 * A checked exception that this package uses to report failed recovery or listing scripts, with
 * the four standard Exception constructors.
 */
package com.company.product.services.rts.file.recovery;

public class FileRecoveryServiceException extends Exception {

    public FileRecoveryServiceException() {
        super();
    }

    public FileRecoveryServiceException(String message) {
        super(message);
    }

    public FileRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileRecoveryServiceException(Throwable cause) {
        super(cause);
    }

}
