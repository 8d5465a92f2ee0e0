/*
 * Holds how a wait for a guest's integration services ended, together with the milliseconds spent
 * waiting. The waiting code builds one through the constructor, and callers read it back through
 * the two getters.
 */
package com.company.product.hypervisors.hyperv.util;

/**
 * How the wait for the guest's integration services ended, and after how long.
 */
public class WaitForIntegrationToolsAvailableResponse {

    public enum RESULT {
        /**
         * The integration services answer.
         */
        AVAILABLE,
        /**
         * The guest runs, but its integration services never answered.
         */
        OS_BOOTED,
        OS_BOOT_TIMEOUT,
        STOPPED
    }

    private final RESULT result;
    /**
     * Elapsed wait in milliseconds. It is final, like the result, so a response never changes
     * after it is built.
     */
    private final long waitedMillis;

    public WaitForIntegrationToolsAvailableResponse(RESULT result, long waitedMillis) {
        this.result = result;
        this.waitedMillis = waitedMillis;
    }

    public RESULT getResult() {
        return result;
    }

    public long getWaitedMillis() {
        return waitedMillis;
    }

    @Override
    public String toString() {
        // For example, AVAILABLE after 1500 ms prints as "result=AVAILABLE, waited=1500 ms".
        return "result=" + result + ", waited=" + waitedMillis + " ms";
    }
}
