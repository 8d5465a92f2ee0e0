/*
 * Reports a test send's outcome: the no-argument constructor marks success, the two-argument one
 * marks failure with error text and log, and no setters exist to change either afterwards.
 */
package com.company.product.services.notification.message.email.call;

public class SendTestEmailResponse {
    private boolean success;
    private String errorText;
    private String log;

    public SendTestEmailResponse() {
        this.success = true;
    }

    /**
     * Sets success false even when both arguments are null.
     */
    public SendTestEmailResponse(String errorText, String log) {
        this.success = false;
        this.errorText = errorText;
        this.log = log;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getLog() {
        return log;
    }
}
