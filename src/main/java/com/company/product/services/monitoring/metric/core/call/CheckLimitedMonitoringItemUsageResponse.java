/*
 * Chainable result of a limited-usage check: a limits flag plus workload and socket exceed counts.
 * All three are primitives, so an untouched response reads false, 0 and 0.
 */
package com.company.product.services.monitoring.metric.core.call;

public class CheckLimitedMonitoringItemUsageResponse {
    private boolean isLimits;
    /**
     * Neither count is checked here, so a setter can store any int, including a negative one.
     */
    private int totalWorkLoadExceed;
    private int totalSocketExceed;

    public boolean isLimits() {
        return isLimits;
    }

    /**
     * The setter is named setLimits so it pairs with isLimits(), even though the field keeps the
     * is prefix.
     */
    public CheckLimitedMonitoringItemUsageResponse setLimits(boolean limits) {
        isLimits = limits;
        return this;
    }

    public int getTotalWorkLoadExceed() {
        return totalWorkLoadExceed;
    }

    public CheckLimitedMonitoringItemUsageResponse setTotalWorkLoadExceed(int totalWorkLoadExceed) {
        this.totalWorkLoadExceed = totalWorkLoadExceed;
        return this;
    }

    public int getTotalSocketExceed() {
        return totalSocketExceed;
    }

    public CheckLimitedMonitoringItemUsageResponse setTotalSocketExceed(int totalSocketExceed) {
        this.totalSocketExceed = totalSocketExceed;
        return this;
    }
}
