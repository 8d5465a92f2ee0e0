/*
 * Checked exception for every failure of the Linux transporter management service, carrying either
 * a localized message or the wrapped underlying throwable as its cause.
 */
package com.company.product.services.transporter.management;

public class LinuxTransporterManagementServiceException extends Exception {

    public LinuxTransporterManagementServiceException() {
    }

    public LinuxTransporterManagementServiceException(String message) {
        super(message);
    }

    public LinuxTransporterManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used by the service's catch blocks, so the original exception, even one of this type,
     * becomes the cause.
     */
    public LinuxTransporterManagementServiceException(Throwable cause) {
        super(cause);
    }

    public LinuxTransporterManagementServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
