/*
 * Exception used by SiteRecoveryActionItemExecutionService to wrap failures in report, create, and
 * the listing and removal by action execution. Each constructor that takes arguments passes them
 * to GenericServiceException.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.service.GenericServiceException;

public class SiteRecoveryActionItemExecutionServiceException extends GenericServiceException {

    public SiteRecoveryActionItemExecutionServiceException() {
    }

    public SiteRecoveryActionItemExecutionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionItemExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionItemExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
