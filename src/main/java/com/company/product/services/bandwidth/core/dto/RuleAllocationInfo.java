/*
 * Keeps the running bandwidth budget of one throttling rule: limit is the configured cap and
 * available is a separate counter, and the constructor starts both at the same value. Changing the
 * limit moves available by the same amount, so earlier deductions from available are kept.
 * isActiveOrOnSchedule decides from the optional schedule whether the rule applies now.
 */
package com.company.product.services.bandwidth.core.dto;

import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RuleAllocationInfo {
    private volatile Long ruleIdentifier;
    private volatile String ruleName;
    private volatile Long available;
    private volatile Long limit;
    private volatile Schedule schedule;
    private volatile Set<String> targetVids;
    private volatile Boolean isGlobal;

    /**
     * A plain HashMap that callers fill through getAllocations; unlike the scalar fields it is not
     * volatile and has no synchronization of its own.
     */
    private final Map<String, Long> allocations;

    /**
     * limit must be non-null for the arithmetic methods, which unbox it.
     */
    public RuleAllocationInfo(Long limit) {
        this.limit = limit;
        this.available = limit;
        this.allocations = new HashMap<>();
    }

    public Long getAvailableBandwidth() {
        return available;
    }

    public Long getBandwidthLimit() {
        return limit;
    }

    public Long getRuleIdentifier() {
        return ruleIdentifier;
    }

    public RuleAllocationInfo setRuleIdentifier(Long ruleIdentifier) {
        this.ruleIdentifier = ruleIdentifier;
        return this;
    }

    public String getRuleName() {
        return ruleName;
    }

    public RuleAllocationInfo setRuleName(String ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    public RuleAllocationInfo setSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    public Set<String> getTargetVids() {
        return targetVids;
    }

    public RuleAllocationInfo setTargetVids(Set<String> targetVids) {
        this.targetVids = targetVids;
        return this;
    }

    public Boolean isGlobal() {
        return isGlobal;
    }

    public RuleAllocationInfo setGlobal(Boolean global) {
        this.isGlobal = global;
        return this;
    }

    public Map<String, Long> getAllocations() {
        return allocations;
    }

    public boolean isActiveOrOnSchedule() {
        // A rule without a schedule counts as always active; otherwise ScheduleUtils decides from
        // the schedule.
        return schedule == null || ScheduleUtils.isOnSchedule(schedule);
    }

    // Changing the limit shifts the available bandwidth by the same delta
    public void setBandwidthLimit(long bandwidth) {
        // Example: limit 100 and available 40, then setBandwidthLimit(150) adds 50, giving limit
        // 150 and available 90.
        this.addBandwidthLimit(bandwidth - this.limit);
    }

    public void addBandwidthLimit(long bandwidth) {
        // Each += is a separate read-modify-write on a volatile field, so concurrent callers need
        // outside locking to keep both updates.
        this.limit += bandwidth;
        this.available += bandwidth;
    }

    public void addAvailableBandwidth(long bandwidth) {
        // Only available changes here and limit stays fixed; a negative argument takes bandwidth
        // out, and nothing stops available from going below zero.
        available += bandwidth;
    }

    @Override
    public String toString() {
        return "RuleAllocationInfo{" +
                "ruleIdentifier=" + ruleIdentifier +
                ", ruleName=" + ruleName +
                ", available=" + available +
                ", limit=" + limit +
                ", schedule=" + schedule +
                ", isGlobal=" + isGlobal +
                ", targetVids=" + targetVids +
                ", allocations=" + allocations +
                '}';
    }
}
