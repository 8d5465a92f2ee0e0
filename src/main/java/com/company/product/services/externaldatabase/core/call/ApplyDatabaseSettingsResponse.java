/*
 * Holds the result of applying database settings: a connected flag and, on failure, a reason text.
 * The constructor is private, so instances come only from the two factories. succeed sets the
 * reason to an empty string rather than null, while fail stores whatever reason it is given, null
 * included. The chained setters stay public, so a returned response can still be changed.
 */
package com.company.product.services.externaldatabase.core.call;

public class ApplyDatabaseSettingsResponse {
    private boolean isConnected;

    /**
     * when not connected - provide reason for connection failures
     */
    private String reason;

    private ApplyDatabaseSettingsResponse() {
    }

    public static ApplyDatabaseSettingsResponse fail(String reason) {
        return new ApplyDatabaseSettingsResponse()
                .setConnected(false)
                .setReason(reason);
    }

    public static ApplyDatabaseSettingsResponse succeed() {
        return new ApplyDatabaseSettingsResponse()
                .setConnected(true)
                .setReason("");
    }

// ------------------------ GETTERS ------------------------

    public boolean isConnected() {
        return isConnected;
    }

    public String getReason() {
        return reason;
    }

// -------------------------- OTHER METHODS --------------------------

    public ApplyDatabaseSettingsResponse setConnected(boolean isConnected) {
        this.isConnected = isConnected;
        return this;
    }

    public ApplyDatabaseSettingsResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    @Override
    public String toString() {
        // Output goes through the getters. Example: fail("timeout") prints
        // ApplyDatabaseSettingsResponse(isConnected=false, reason=timeout).
        return "ApplyDatabaseSettingsResponse(" +
                "isConnected=" + isConnected() +
                ", reason=" + getReason() +
                ")";
    }
}
