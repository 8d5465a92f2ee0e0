/*
 * Checked exception that records only a share path; it sets no message, so getMessage returns
 * null.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

public class CannotConnectToNetworkShareException extends Exception {

    private String sharePath;

    public CannotConnectToNetworkShareException(String sharePath) {
        this.sharePath = sharePath;
    }

    public String getSharePath() {
        return sharePath;
    }
}
