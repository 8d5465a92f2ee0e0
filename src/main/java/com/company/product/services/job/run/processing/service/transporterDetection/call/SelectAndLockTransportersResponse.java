/*
 * Reports the result of selecting and locking transporters, and is built through the static
 * factories. fail marks the response FAILED with an empty allocated-load map and a retry flag,
 * optionally with a reason. success marks it FINISHED, holds source and target in a two-element
 * array with the allocated load and lock containers, and turns retry off. Each factory ends its
 * chain with setResult or setReason from Response, which do not return this subclass, so the
 * result must be cast back.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SelectAndLockTransportersResponse extends Response {
    private boolean canRetry;

    /**
     * Index 0 is the source and index 1 the target, as laid out by success; responses built by
     * fail never set it.
     */
    private TransporterHost[] transporterHosts;
    private List<LockContainer> lockContainers;

    private Map<Long, LoadDetailsHolder> allocatedLoad;

    /**
     * Collections.emptyMap keeps getAllocatedLoad non-null on failure, but the map is immutable,
     * so callers must not write into it.
     */
    public static SelectAndLockTransportersResponse fail(boolean canRetry) {
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                .setCanRetry(canRetry)
                .setAllocatedLoad(Collections.emptyMap())
                .setResult(RESULT.FAILED);
    }

    public static SelectAndLockTransportersResponse fail(boolean canRetry, String reason) {
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                .setCanRetry(canRetry)
                .setAllocatedLoad(Collections.emptyMap())
                .setResult(RESULT.FAILED)
                .setReason(reason);
    }

    public static SelectAndLockTransportersResponse success(TransporterHost source, TransporterHost target, Map<Long, LoadDetailsHolder> allocatedLoad, List<LockContainer> lockContainers) {
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                .setCanRetry(false)
                .setTransporterHosts(new TransporterHost[]{source, target})
                .setAllocatedLoad(allocatedLoad)
                .setLockContainers(lockContainers)
                .setResult(RESULT.FINISHED);
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public SelectAndLockTransportersResponse setAllocatedLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.allocatedLoad = allocatedLoad;
        return this;
    }

    /**
     * Protected, so only this class, its subclasses and classes in the same package can set the
     * retry flag and hosts; the factories are the intended route.
     */
    protected SelectAndLockTransportersResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    protected SelectAndLockTransportersResponse setTransporterHosts(TransporterHost[] transporterHosts) {
        this.transporterHosts = transporterHosts;
        return this;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    /**
     * On a response from fail the array is null, so both transporter getters throw
     * NullPointerException there; check the result first.
     */
    public TransporterHost getSourceTransporter() {
        return transporterHosts[0];
    }

    public TransporterHost getTargetTransporter() {
        return transporterHosts[1];
    }

    public List<LockContainer> getLockContainers() {
        return lockContainers;
    }

    public SelectAndLockTransportersResponse setLockContainers(List<LockContainer> lockContainers) {
        this.lockContainers = lockContainers;
        return this;
    }
}
