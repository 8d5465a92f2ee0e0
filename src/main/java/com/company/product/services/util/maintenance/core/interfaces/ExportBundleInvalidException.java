/*
 * Checked exception that validate throws when an export bundle is unfit for import; every
 * constructor forwards to Exception's matching one.
 */
package com.company.product.services.util.maintenance.core.interfaces;

public class ExportBundleInvalidException extends Exception {

    public ExportBundleInvalidException() {
    }

    public ExportBundleInvalidException(String message) {
        super(message);
    }

    public ExportBundleInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExportBundleInvalidException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets callers turn off suppression and stack trace capture, with the same meaning as in
     * Exception.
     */
    public ExportBundleInvalidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
