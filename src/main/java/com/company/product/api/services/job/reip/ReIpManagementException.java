/*
 * Checked exception of every ReIpManagement method, with the usual constructors that hand message
 * and cause to Exception.
 */
package com.company.product.api.services.job.reip;

/**
 * Thrown by the remote API of re-IP rules.
 */
@SuppressWarnings("serial")
public class ReIpManagementException extends Exception {
    public ReIpManagementException() {
    }

    public ReIpManagementException(String message) {
        super(message);
    }

    public ReIpManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReIpManagementException(Throwable cause) {
        super(cause);
    }
}
