/*
 * Immutable result of running a command: an outcome of SUCCESS, FAILED or STOPPED plus an optional
 * exit code.
 */
package com.company.product.services.transporter.discovery.call;

public class ExecuteCommandResponse {

    private final RESULT result;
    private final Integer exitCode;

    public ExecuteCommandResponse(RESULT result, Integer exitCode) {
        this.result = result;
        this.exitCode = exitCode;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    /**
     * Defined as the negation of isSuccess, so a STOPPED or null result also counts as failed; for
     * example, new ExecuteCommandResponse(STOPPED, null) gives isStopped true and isFailed true.
     */
    public boolean isFailed() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        // Calling equals on the constant means a null result yields false instead of throwing.
        return RESULT.SUCCESS.equals(this.result);
    }

    public boolean isStopped() {
        return RESULT.STOPPED.equals(this.result);
    }

    @Override
    public String toString() {
        return "ExecuteCommandResponse{" +
                "exitCode=" + exitCode +
                ", result=" + result +
                '}';
    }

    public enum RESULT {
        SUCCESS, FAILED, STOPPED
    }
}
