/*
 * Holds the state of one disk-mount session: the mounted virtual session, a request id and a
 * recovery flag, on top of the generic base class that me() types as this subclass. Unlike
 * AgentSessionContext, recovery progress is a field of its own rather than read from the base
 * class.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;

public class DiskMountSessionContext extends AbstractFlrSessionContext<DiskMountSessionContext> {

    /**
     * volatile so a session set by one thread is visible to readers on other threads.
     */
    private volatile VirtualMountSession virtualMountSession;
    private String requestId;
    private boolean recoveryInProgress;

    public DiskMountSessionContext(String uuid) {
        this.uuid = uuid;
    }

    public VirtualMountSession getVirtualMountSession() {
        return virtualMountSession;
    }

    public DiskMountSessionContext setVirtualMountSession(VirtualMountSession virtualMountSession) {
        this.virtualMountSession = virtualMountSession;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns void, so it breaks a setter chain.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isRecoveryInProgress() {
        return recoveryInProgress;
    }

    public DiskMountSessionContext setRecoveryInProgress(boolean recoveryInProgress) {
        this.recoveryInProgress = recoveryInProgress;
        return this;
    }

    @Override
    protected DiskMountSessionContext me() {
        return this;
    }
}
