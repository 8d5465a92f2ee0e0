/*
 * Describes a bulk change of enabled state. It holds the target state, whether to fail on error,
 * the reason to replace and the new reason, and the tenant uuids it applies to. Setters return
 * this for chaining.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

public class SetEnabledStateRequest  {
    private boolean enable;

    /**
     * This defaults to false when never set.
     */
    private boolean failOnError;

    /**
     * This is kept separately from reason, so a reader can see both the reason being replaced and
     * the new one. Either may be null when not set.
     */
    private MultitenancyConstants.STATE_CHANGE_REASON oldReason;

    private MultitenancyConstants.STATE_CHANGE_REASON reason;


    /**
     * This list is stored by reference and may be null or empty. Nothing here says how either case
     * is treated.
     */
    private List<String> targetTenantUuids;

    public boolean isEnable() {
        return enable;
    }

    public SetEnabledStateRequest setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public boolean isFailOnError() {
        return failOnError;
    }

    public SetEnabledStateRequest setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
        return this;
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getOldReason() {
        return oldReason;
    }
    public SetEnabledStateRequest setOldReason(MultitenancyConstants.STATE_CHANGE_REASON oldReason) {
        this.oldReason = oldReason;
        return this;
    }
    public MultitenancyConstants.STATE_CHANGE_REASON getReason() {
        return reason;
    }
    public SetEnabledStateRequest setReason(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        this.reason = reason;
        return this;
    }

    public List<String> getTargetTenantUuids() {
        return targetTenantUuids;
    }

    public SetEnabledStateRequest setTargetTenantUuids(List<String> targetTenantUuids) {
        this.targetTenantUuids = targetTenantUuids;
        return this;
    }
}
