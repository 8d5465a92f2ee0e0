/*
 * Tracks one allocation request from arrival to outcome: the constructor fixes its target, rule,
 * uuid, priority, weight and creation time, and later calls record the allocated bandwidth and the
 * processed and skipped flags. The fields that change after construction are volatile so a write
 * on one thread is seen by readers on another. A separate LOCK object is exposed for callers that
 * need to coordinate several steps on the same request.
 */
package com.company.product.services.bandwidth.core.dto;

import com.company.product.services.bandwidth.core.call.RequestPriority;
import com.company.product.services.bandwidth.core.call.RequestWeight;

import org.joda.time.DateTime;

/**
 * Thin storage for an incoming bandwidth allocation request and its processing state.
 */
public class BandwidthAllocationRequest {
    /**
     * LOCK is handed out through getLOCK instead of this, so synchronizing on it is independent of
     * the monitor that the synchronized setBandwidthAllocated takes.
     */
    private final Object LOCK = new Object();

    private String requestUuid;

    private RequestPriority priority;
    private RequestWeight weight;

    /**
     * created is set once from DateTime.now() in the constructor and has no setter.
     */
    private DateTime created;
    /**
     * Stays null until setBandwidthAllocated is called.
     */
    private volatile Long bandwidthAllocated;
    private volatile String targetVid;
    private volatile Long ruleIdentifier;
    private volatile boolean processed;
    private volatile boolean skipped;

    public BandwidthAllocationRequest(String targetVid, Long ruleIdentifier, String requestUuid, RequestPriority priority, RequestWeight weight) {
        this.targetVid = targetVid;
        this.ruleIdentifier = ruleIdentifier;
        this.requestUuid = requestUuid;
        this.priority = priority;
        this.weight = weight;
        this.created = DateTime.now();
    }

    public Long getBandwidthAllocated() {
        return bandwidthAllocated;
    }

    /**
     * Returns this so the call can be chained with setProcessed or setSkipped.
     */
    public synchronized BandwidthAllocationRequest setBandwidthAllocated(Long bandwidthAllocated) {
        this.bandwidthAllocated = bandwidthAllocated;
        return this;
    }

    public Object getLOCK() {
        return LOCK;
    }

    public Long getRuleIdentifier() {
        return ruleIdentifier;
    }

    public void setRuleIdentifier(Long ruleIdentifier) {
        this.ruleIdentifier = ruleIdentifier;
    }

    public String getTargetVid() {
        return targetVid;
    }

    public void setTargetVid(String targetVid) {
        this.targetVid = targetVid;
    }

    public boolean isProcessed() {
        return processed;
    }

    public BandwidthAllocationRequest setProcessed(boolean processed) {
        this.processed = processed;
        return this;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public BandwidthAllocationRequest setSkipped(boolean skipped) {
        this.skipped = skipped;
        return this;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public RequestPriority getPriority() {
        return priority;
    }

    public void setPriority(RequestPriority priority) {
        this.priority = priority;
    }

    public RequestWeight getWeight() {
        return weight;
    }

    public DateTime getCreated() {
        return created;
    }

    @Override
    public String toString() {
        // Reads the volatile fields one at a time, so under concurrent updates the text can mix
        // values from before and after a change.
        return "BandwidthAllocationRequest" +
                "{requestUuid=" + requestUuid +
                ", targetVid=" + targetVid +
                ", ruleId=" + ruleIdentifier +
                ", processed=" + processed +
                ", skipped=" + skipped +
                ", weight=" + weight +
                ", priority=" + priority +
                ", bandwidthAllocated=" + bandwidthAllocated +
                ", created=" + created +
                '}';
    }
}
