package com.company.product.services.deploy.ssh.call;

/**
 * Exit code and printed output of a command. Success follows the request's success exit codes.
 */
public class ExecuteResponse {
    private final Integer exitCode;
    private final String result;
    private final boolean success;

    public ExecuteResponse(Integer exitCode, String result, boolean success) {
        this.exitCode = exitCode;
        this.result = result == null ? "" : result;
        this.success = success;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public String getResult() {
        return result;
    }

    /**
     * The output as a number; NumberFormatException when it is not one.
     */
    public int getIntResult() {
        return Integer.parseInt(result.trim());
    }

    public long getLongResult() {
        return Long.parseLong(result.trim());
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "ExecuteResponse{exitCode=" + exitCode + ", success=" + success + '}';
    }
}
