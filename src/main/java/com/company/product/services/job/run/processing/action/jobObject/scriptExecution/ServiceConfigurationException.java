/*
 * Carries only an optional power state; the no-argument constructor leaves it null, as
 * TransporterScriptExecution does when no transporter is found on the machine.
 */
package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

/**
 * Thrown when the guest agent of a VM can't be reached for script execution. A known power state
 * tells that the guest was not running; ErrorProcessor matches this class by its simple name.
 */
public class ServiceConfigurationException extends Exception {

    /**
     * Null when the no-argument constructor was used.
     */
    private final VmSummaryProvider.POWER_STATE powerState;

    public ServiceConfigurationException() {
        this(null);
    }

    public ServiceConfigurationException(VmSummaryProvider.POWER_STATE powerState) {
        this.powerState = powerState;
    }

    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }
}
