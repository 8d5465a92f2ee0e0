/*
 * Checked exception of the real-time replication downloads; the constructors only forward message
 * and cause to Exception, so callers catch or declare it.
 */
package com.company.product.api.services.realtimereplication;

/**
 * Thrown by the remote API of real-time replication.
 */
@SuppressWarnings("serial")
public class RealtimeReplicationException extends Exception {
    public RealtimeReplicationException() {
    }

    public RealtimeReplicationException(String message) {
        super(message);
    }

    public RealtimeReplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RealtimeReplicationException(Throwable cause) {
        super(cause);
    }
}
