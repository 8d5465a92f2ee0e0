/*
 * Reports failures of maintenance operations, and every constructor hands its arguments to
 * GenericServiceException unchanged. The export operation throws it for a running or missing
 * bundle and wraps its other failures in it.
 */
package com.company.product.services.util.maintenance.core;

import com.company.product.services.core.service.GenericServiceException;

public class MaintenanceServiceException extends GenericServiceException {

    public MaintenanceServiceException() {
    }

    public MaintenanceServiceException(String message) {
        super(message);
    }

    public MaintenanceServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaintenanceServiceException(Throwable cause) {
        super(cause);
    }
}
