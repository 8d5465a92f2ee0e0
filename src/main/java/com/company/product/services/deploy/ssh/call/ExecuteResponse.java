/*
 * Holds a finished command's exit code, output and success flag, and parses the output as a number
 * for commands that print one.
 */
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.core.annotations.N;

/**
 * Exit code and printed output of a command. Success follows the request's success exit codes.
 */
public class ExecuteResponse {
    private final Integer exitCode;
    private final String result;
    private final boolean success;

    public ExecuteResponse(Integer exitCode, String result, boolean success) {
        this.exitCode = exitCode;
        // A null result becomes empty, so the parsing methods never meet null.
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
     * The output as a number, or the given default when it is not one.
     */
    @N
    public Integer getIntResult(@N Integer defaultValue) {
        try {
            // Surrounding whitespace is trimmed: " 42\n" gives 42, while "" or "4 2" give the
            // default.
            return Integer.valueOf(result.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @N
    public Long getLongResult(@N Long defaultValue) {
        try {
            // Parses the same way as getIntResult, but a value such as 3000000000, which overflows
            // an int, still parses here.
            return Long.valueOf(result.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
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
