/*
 * Holds the outcome of an alert-rules operation as one Boolean flag, which stays null until the
 * chainable setIsPassed is called.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;

public class VmwareAlertRulesOperationResponse implements AlertRulesOperationResponse {
    private Boolean isPassed;

    public Boolean getIsPassed() {
        return isPassed;
    }

    public VmwareAlertRulesOperationResponse setIsPassed(Boolean isPassed) {
        this.isPassed = isPassed;
        return this;
    }
}
