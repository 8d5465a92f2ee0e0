/*
 * Checked exception for a transporter host that needs user confirmation before use, carrying the
 * reason for confirmation and a count of hosts involved. Only the reason constructor sets
 * confirmReason; the message and cause constructors leave it null. The count lets one instance
 * stand for several hosts as a caller raises it.
 */
package com.company.product.hypervisors.shared.exception;

import com.company.product.constants.CommonConstants;

/**
 * Exception raised when attempting to use transporter host requiring user confirmation.
 */
public class TransporterConfirmationException extends Exception {
    /**
     * Starts at 1, so an exception left untouched reports one host; two increaseHostCount calls
     * make it 3.
     */
    private int hostCount = 1;

    private CommonConstants.CONFIRM_REASON confirmReason;


    public TransporterConfirmationException(CommonConstants.CONFIRM_REASON confirmReason){
        this.confirmReason = confirmReason;
    }

    public TransporterConfirmationException(String message) {
        super(message);
    }

    public TransporterConfirmationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterConfirmationException(Throwable cause) {
        super(cause);
    }

    public TransporterConfirmationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public void increaseHostCount(){
        hostCount++;
    }

    public int getHostCount(){
        return hostCount;
    }

    public CommonConstants.CONFIRM_REASON getConfirmReason() {
        return confirmReason;
    }
}
