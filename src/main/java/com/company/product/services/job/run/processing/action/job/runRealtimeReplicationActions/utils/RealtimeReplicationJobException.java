/*
 * Exception for a failed realtime replication job step that carries an API error taken from a JSON
 * response, a reason string and a critical flag. The constructors that take a response, and the
 * one that takes a cause, mark the exception critical. The two-string constructor leaves critical
 * false.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;

public class RealtimeReplicationJobException extends Exception {

    private Constants.ERROR apiError;
    protected boolean critical;
    /**
     * Keeps "Stub" when the exception is built from a response, because only the reason-taking
     * constructors replace it.
     */
    protected String reason = "Stub";
    protected PluginEventHolder event;
    protected Object hint;

    public RealtimeReplicationJobException(AbstractJsonResponse abstractJsonResponse) {
        // The response's own error message becomes the exception message, so the response must not
        // be null.
        this(abstractJsonResponse, abstractJsonResponse.getErrorMessage());
    }

    public RealtimeReplicationJobException(AbstractJsonResponse abstractJsonResponse, String msg) {
        super(msg);

        this.critical = true;
        this.apiError = abstractJsonResponse.getError();
    }

    public RealtimeReplicationJobException(String reason, String msg, Throwable th) {
        super(msg, th);

        this.reason = reason;
        this.critical = true;
    }

    public RealtimeReplicationJobException(String reason, String msg) {
        super(msg);
        // Unlike the other constructors, this one leaves critical at its default of false.
        this.reason = reason;
    }

    public Constants.ERROR getApiError() {
        return apiError;
    }
}
