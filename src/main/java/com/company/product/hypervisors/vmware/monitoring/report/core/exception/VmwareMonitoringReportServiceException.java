/*
 * Exception type for the VMware monitoring report code; each constructor hands its message and
 * cause unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware monitoring report service so its callers handle a single exception type.
 */
public class VmwareMonitoringReportServiceException extends GenericServiceException {
    public VmwareMonitoringReportServiceException() {
    }

    public VmwareMonitoringReportServiceException(String message) {
        super(message);
    }

    public VmwareMonitoringReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The email report operation wraps every Throwable it catches with this constructor, which
     * keeps the original failure as the cause.
     */
    public VmwareMonitoringReportServiceException(Throwable cause) {
        super(cause);
    }
}
