/*
 * Result of choosing and locking a source and a target transporter host, filled in by the static
 * fail and success factories. A success carries the two hosts, the lock container, the load
 * allocated per key and the load request id. A failure carries only whether the caller may retry
 * and, optionally, a reason. The result code inherited from Response tells the two apart and must
 * be checked before the host getters are read.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.Map;

public class SelectAndLockTransportersResponse extends Response {
    private boolean canRetry;
    /**
     * Holds two slots, with index 0 for the source and index 1 for the target, in the order
     * success lays them out. It stays null on any response built by fail.
     */
    private TransporterHostInfo[] transporterHosts;
    private LockContainer lockContainer;
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    private Long loadRequestId;

    /**
     * Failure without a reason. allocatedLoad is set to an empty map so that getAllocatedLoad
     * returns a non-null map even though nothing was allocated. The chain ends with the inherited
     * setResult, so the result is cast back to this type.
     */
    public static SelectAndLockTransportersResponse fail(boolean canRetry) {
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                .setCanRetry(canRetry)
                .setAllocatedLoad(Collections.emptyMap())
                .setResult(RESULT.FAILED);
    }

    /**
     * Same as fail(boolean), but also records the reason through the inherited setReason.
     */
    public static SelectAndLockTransportersResponse fail(boolean canRetry, String reason) {
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                .setCanRetry(canRetry)
                .setAllocatedLoad(Collections.emptyMap())
                .setResult(RESULT.FAILED)
                .setReason(reason);
    }

    /**
     * Success: canRetry is forced to false, the hosts are packed source first and then target, and
     * the result is FINISHED. The load map and the lock container are stored by reference, not
     * copied.
     */
    public static SelectAndLockTransportersResponse success(
            TransporterHostInfo source, TransporterHostInfo target,
            Map<Long, LoadDetailsHolder> allocatedLoad, Long loadRequestId,
            LockContainer lockContainer) {
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                .setCanRetry(false)
                .setTransporterHosts(new TransporterHostInfo[]{source, target})
                .setLoadRequestId(loadRequestId)
                .setAllocatedLoad(allocatedLoad)
                .setLockContainer(lockContainer)
                .setResult(RESULT.FINISHED);
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return this.allocatedLoad;
    }

    public SelectAndLockTransportersResponse setAllocatedLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.allocatedLoad = allocatedLoad;
        return this;
    }

    protected SelectAndLockTransportersResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    protected SelectAndLockTransportersResponse setTransporterHosts(TransporterHostInfo[] transporterHosts) {
        this.transporterHosts = transporterHosts;
        return this;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    /**
     * Reads slot 0, so it throws NullPointerException on a fail response, where the array is never
     * set.
     */
    public TransporterHostInfo getSourceTransporter() {
        return transporterHosts[0];
    }

    /**
     * Reads slot 1. It has the same precondition as getSourceTransporter: the response must have
     * been built by success.
     */
    public TransporterHostInfo getTargetTransporter() {
        return transporterHosts[1];
    }

    public LockContainer getLockContainer() {
        return lockContainer;
    }

    public SelectAndLockTransportersResponse setLockContainer(LockContainer lockContainer) {
        this.lockContainer = lockContainer;
        return this;
    }

    public Long getLoadRequestId() {
        return loadRequestId;
    }

    public SelectAndLockTransportersResponse setLoadRequestId(Long loadRequestId) {
        this.loadRequestId = loadRequestId;
        return this;
    }
}
