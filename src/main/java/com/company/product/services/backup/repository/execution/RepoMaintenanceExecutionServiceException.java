/*
 * Wraps failures raised by the maintenance-execution DAO and service. Each of the four
 * constructors passes its message and cause straight to the parent class.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.core.service.GenericServiceException;

public class RepoMaintenanceExecutionServiceException extends GenericServiceException {

    public RepoMaintenanceExecutionServiceException() {
    }

    public RepoMaintenanceExecutionServiceException(String message) {
        super(message);
    }

    public RepoMaintenanceExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepoMaintenanceExecutionServiceException(Throwable cause) {
        super(cause);
    }

}
