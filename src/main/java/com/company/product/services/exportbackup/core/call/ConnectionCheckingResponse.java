/*
 * Carries the outcome of a connection check: a connected flag plus an optional failure reason.
 * Both setters return this, so a caller can build one in a single chain such as new
 * ConnectionCheckingResponse().setConnected(false).setReason(text).
 */
package com.company.product.services.exportbackup.core.call;

public class ConnectionCheckingResponse {
    /**
     * Connection status.
     */
    private boolean isConnected;
    /**
     * Failed reason (for the case of failed connection).
     */
    private String reason;

    /**
     * Defaults to false until setConnected is called, since the field is a plain boolean.
     */
    public boolean isConnected() {
        return isConnected;
    }

    public ConnectionCheckingResponse setConnected(boolean connected) {
        isConnected = connected;
        return this;
    }

    public String getReason() {
        // Stays null unless setReason was called, including on a response built for a successful
        // connection.
        return reason;
    }

    public ConnectionCheckingResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }



    @Override
    public String toString() {
        // Writes the reason in quotes as is, so an unset reason shows as 'null'.
        return "ConnectionCheckingResponse{\n" +
                "isConnected=" + isConnected +
                ",\n reason='" + reason + '\'' +
                '}';
    }
}
