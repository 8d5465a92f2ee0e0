/*
 * Immutable answer to a request for an agent on a source VM. It holds either the host that serves
 * the VM or the reason no agent could be installed.
 */
package com.company.product.services.job.run.processing.service.vss.call;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * The agent that serves a source VM, or why none could be installed.
 */
public class InstallAgentResponse {

    /**
     * NONE means nothing failed. The other two values name the missing VM input that stopped the
     * installation.
     */
    public enum FAILURE_REASON {
        NONE, VM_CREDENTIALS_MISSING, VM_IP_ADDRESS_MISSING
    }

    private final HostInfo hostInfo;
    private final FAILURE_REASON failureReason;

    /**
     * The constructor does not check that hostInfo and failureReason agree; it stores both as
     * given.
     */
    public InstallAgentResponse(HostInfo hostInfo, FAILURE_REASON failureReason) {
        this.hostInfo = hostInfo;
        this.failureReason = failureReason;
    }

    /**
     * Null when no agent is available.
     */
    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public FAILURE_REASON getFailureReason() {
        return failureReason;
    }
}
