/*
 * Carries either the HostInfo of a guest agent or a VM power state, and each constructor sets one
 * field and leaves the other null. QuiescingServiceImpl reads it from a run context's action
 * state.
 */
package com.company.product.services.job.run.processing.service.vss;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

public class AgentHolder {
    private HostInfo hostInfo;
    private VmSummaryProvider.POWER_STATE powerState;

    public AgentHolder(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    public AgentHolder(VmSummaryProvider.POWER_STATE powerState) {
        this.powerState = powerState;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }
}
