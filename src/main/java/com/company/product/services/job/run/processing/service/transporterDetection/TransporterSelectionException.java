/*
 * Checked exception for transporter selection; each constructor hands its message, cause and the
 * suppression and stack-trace flags unchanged to Exception, so callers must catch or declare it.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

public class TransporterSelectionException  extends Exception{

    /**
     * Leaves both message and cause null.
     */
    public TransporterSelectionException() {
    }

    public TransporterSelectionException(String message) {
        super(message);
    }

    public TransporterSelectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterSelectionException(Throwable cause) {
        super(cause);
    }

    public TransporterSelectionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
