/*
 * Mutable pair of counts reported by one integration, both starting at zero, with setters that
 * return this for chaining.
 */
package com.company.product.services.notification.visual.core.integration.call;

public class VisualNotificationStateResponse {

    private int errorCount;

    private int runningCount;

    /**
     * The visual notification service sums only this count; runningCount is carried through in the
     * maps untouched.
     */
    public int getErrorCount() {
        return errorCount;
    }

    public VisualNotificationStateResponse setErrorCount(int errorCount) {
        this.errorCount = errorCount;
        return this;
    }

    public int getRunningCount() {
        return runningCount;
    }

    public VisualNotificationStateResponse setRunningCount(int runningCount) {
        this.runningCount = runningCount;
        return this;
    }

    @Override
    public String toString() {
        return "VisualNotificationStateResponse{"
                + "errorCount=" + errorCount
                + ", runningCount=" + runningCount
                + '}';
    }
}
