/*
 * Holds the immutable outcome of a certificate clear call: whether it succeeded, and the exit code
 * reported with that result.
 */
package com.company.product.services.deploy.core.call;

public class ClearCertificateResponse {
    public enum RESULT {
        SUCCESS,
        FAILURE
    }

    private final RESULT result;
    private final int exitCode;

    public ClearCertificateResponse(RESULT result, int exitCode) {
        this.result = result;
        this.exitCode = exitCode;
    }

    public RESULT getResult() {
        return result;
    }

    public int getExitCode() {
        return exitCode;
    }
}
