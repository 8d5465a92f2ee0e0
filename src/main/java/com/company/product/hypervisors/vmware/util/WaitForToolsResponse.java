/*
 * Holds the outcome of waiting for VMware Tools, as one of four RESULT values set at construction.
 */
package com.company.product.hypervisors.vmware.util;

public class WaitForToolsResponse {

    private RESULT result;

    public WaitForToolsResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }

    public enum RESULT {
        RUNNING, NOT_RUNNING, TIMEOUT, STOPPED
    }

}
