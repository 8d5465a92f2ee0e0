/*
 * Holds the immutable answer to a detect-or-inject key call. It pairs the result kind with the key
 * text and the exit code, and all three are fixed at construction.
 */
package com.company.product.services.deploy.core.call;

/**
 * The key is the hex text held in the key file, or null when there is none.
 */
public class DetectOrInjectKeyResponse {
    public enum RESULT {
        INJECTED,
        ALREADY_EXIST,
        NOT_EXIST,
        FAILURE
    }

    private final RESULT result;
    private final String key;
    private final int exitCode;

    public DetectOrInjectKeyResponse(RESULT result, String key, int exitCode) {
        this.result = result;
        this.key = key;
        this.exitCode = exitCode;
    }

    public RESULT getResult() {
        return result;
    }

    public String getKey() {
        return key;
    }

    public int getExitCode() {
        return exitCode;
    }
}
