/*
 * Pairs an agent session context with a disk-mount session context; both start null and are set
 * through chaining setters. Lombok's @ToString builds toString from both fields, so it calls their
 * own toString.
 */
package com.company.product.services.rts.rts.core.model;

import lombok.ToString;

@ToString
public class ScanServerSessionContext {

    private AgentSessionContext agentSessionContext;
    private DiskMountSessionContext diskMountSessionContext;

    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    public DiskMountSessionContext getDiskMountSessionContext() {
        return diskMountSessionContext;
    }

    public ScanServerSessionContext setAgentSessionContext(AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return this;
    }

    public ScanServerSessionContext setDiskMountSessionContext(DiskMountSessionContext diskMountSessionContext) {
        this.diskMountSessionContext = diskMountSessionContext;
        return this;
    }
}
