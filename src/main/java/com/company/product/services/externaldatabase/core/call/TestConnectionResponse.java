/*
 * Holds the outcome of a connection test: an ok flag, a failure reason and the product version
 * reported on success. The constructor is private, so fail and succeed are the only ways to create
 * one. fail leaves productVersion null, and succeed sets the reason to an empty string. The
 * setters return this and stay public.
 */
package com.company.product.services.externaldatabase.core.call;

public class TestConnectionResponse {
    private boolean isOk;

    /**
     * when not OK - provide reason for connection failures
     */
    private String reason;

    /**
     * This is null after fail. After succeed it holds whatever version string the caller passed,
     * which may itself be null.
     */
    private String productVersion;

    private TestConnectionResponse() {
    }

    public static TestConnectionResponse fail(String reason) {
        return new TestConnectionResponse()
                .setOk(false)
                .setReason(reason);
    }

    public static TestConnectionResponse succeed(String productVersion) {
        return new TestConnectionResponse()
                .setOk(true)
                .setReason("")
                .setProductVersion(productVersion);
    }

// ------------------------ GETTERS ------------------------

    public boolean isOk() {
        return isOk;
    }

    public String getReason() {
        return reason;
    }

    public String getProductVersion() {
        return productVersion;
    }

// -------------------------- OTHER METHODS --------------------------

    public TestConnectionResponse setOk(boolean isOk) {
        this.isOk = isOk;
        return this;
    }

    public TestConnectionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public TestConnectionResponse setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    @Override
    public String toString() {
        // Example: fail("refused") prints TestConnectionResponse(isOk=false, reason=refused,
        // productVersion=null).
        return "TestConnectionResponse(" +
                "isOk=" + isOk() +
                ", reason=" + getReason() +
                ", productVersion=" + getProductVersion() +
                ")";
    }
}
