/*
 * Mutable request carrying a list of vids, socket and VM limits, a global socket limit, a
 * workload-license flag and a limit mode. Every setter returns the same instance, so a request can
 * be built in one chained expression. Two members derive values rather than store them:
 * getWorkloadsLimit reads the VM limit, and isVmLimitMode tests the mode.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.api.licensing.LicensingConstants;

import java.util.List;

public class CheckLimitedMonitoringItemUsageRequest {

    private List<String> vmVids;

    /**
     * Boxed Integer, so an unset limit stays null; a caller that unboxes it without a null check
     * gets a NullPointerException.
     */
    private Integer socketLimit;
    private Integer vmLimit;

    private Integer globalSocketLimit;

    /**
     * Primitive, so it reads false until setWorkloadLicense is called.
     */
    private boolean workloadLicense;

    private LicensingConstants.LIMIT_MODE limitMode;

    public List<String> getVmVids() {
        return vmVids;
    }

    public CheckLimitedMonitoringItemUsageRequest setVmVids(List<String> vmVids) {
        this.vmVids = vmVids;
        return this;
    }

    public Integer getSocketLimit() {
        return socketLimit;
    }

    public CheckLimitedMonitoringItemUsageRequest setSocketLimit(Integer socketLimit) {
        this.socketLimit = socketLimit;
        return this;
    }

    public Integer getVmLimit() {
        return vmLimit;
    }

    public CheckLimitedMonitoringItemUsageRequest setVmLimit(Integer vmLimit) {
        this.vmLimit = vmLimit;
        return this;
    }

    public boolean isWorkloadLicense() {
        return workloadLicense;
    }

    public CheckLimitedMonitoringItemUsageRequest setWorkloadLicense(boolean workloadLicense) {
        this.workloadLicense = workloadLicense;
        return this;
    }

    /**
     * Returns the same value as getVmLimit, so setVmLimit(5) makes this return 5 as well; no
     * separate workloads field exists.
     */
    public Integer getWorkloadsLimit() {
        return getVmLimit();
    }

    public Integer getGlobalSocketLimit() {
        return globalSocketLimit;
    }

    public CheckLimitedMonitoringItemUsageRequest setGlobalSocketLimit(Integer globalSocketLimit) {
        this.globalSocketLimit = globalSocketLimit;
        return this;
    }

    public LicensingConstants.LIMIT_MODE getLimitMode() {
        return limitMode;
    }

    public CheckLimitedMonitoringItemUsageRequest setLimitMode(LicensingConstants.LIMIT_MODE limitMode) {
        this.limitMode = limitMode;
        return this;
    }

    /**
     * Calls equals on the constant, so an unset (null) limitMode yields false instead of throwing.
     */
    public boolean isVmLimitMode() {
        return LicensingConstants.LIMIT_MODE.VM.equals(limitMode);
    }
}
