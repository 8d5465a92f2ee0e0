/*
 * Checked-style service exception for VMware monitoring; its four constructors simply pass an
 * optional message and cause to GenericServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware monitoring service so its callers handle a single exception type.
 */
public class VmwareMonitoringServiceException extends GenericServiceException {
    public VmwareMonitoringServiceException() {
    }

    public VmwareMonitoringServiceException(String message) {
        super(message);
    }

    public VmwareMonitoringServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmwareMonitoringServiceException(Throwable cause) {
        super(cause);
    }
}
