/*
 * Holds the immutable outcome of a package deployment: the result kind, the exit code, and the key
 * and fingerprint bytes. The arrays are stored and returned as the same arrays the constructor
 * received.
 */
package com.company.product.services.deploy.core.call;

/**
 * The key and fingerprint are those the deployed product holds, when they could be read.
 */
public class DeployPackageResponse {
    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST,
        FAILURE
    }

    private final RESULT result;
    private final int exitCode;
    private final byte[] key;
    private final byte[] fingerprint;

    public DeployPackageResponse(RESULT result, int exitCode, byte[] key, byte[] fingerprint) {
        this.result = result;
        this.exitCode = exitCode;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public RESULT getResult() {
        return result;
    }

    public int getExitCode() {
        return exitCode;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    /**
     * Prints only the result and the exit code, so the key and fingerprint bytes never reach a log
     * through this method.
     */
    @Override
    public String toString() {
        return "DeployPackageResponse{result=" + result + ", exitCode=" + exitCode + '}';
    }
}
