/*
 * A checked exception, so every JobManagement call except checkReplicaPowerOn forces callers to
 * catch or declare it.
 */
package com.company.product.api.services.job.management;

/**
 * Thrown by the remote API of jobs.
 */
@SuppressWarnings("serial")
public class JobManagementException extends Exception {
    public JobManagementException() {
    }

    /**
     * Each constructor hands its arguments unchanged to the matching Exception constructor.
     */
    public JobManagementException(String message) {
        super(message);
    }

    public JobManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobManagementException(Throwable cause) {
        super(cause);
    }
}
