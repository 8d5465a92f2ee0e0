/*
 * Immutable outcome of a script run: a SUCCESS or FAIL flag, the raw exit code as a long and a
 * reason text. The constructor checks nothing, so callers decide which codes count as success.
 */
package com.company.product.services.deploy.windows.runner.dto;

/**
 * How a script run on a Windows host ended: its exit code and, on failure, why.
 */
public class ExitCodeInfo {
    public enum RESULT {
        SUCCESS,
        FAIL
    }

    private final RESULT result;
    private final long scriptExitCode;
    private final String reason;

    public ExitCodeInfo(RESULT result, long scriptExitCode, String reason) {
        this.result = result;
        this.scriptExitCode = scriptExitCode;
        this.reason = reason;
    }

    public RESULT getResult() {
        return result;
    }

    public long getScriptExitCode() {
        return scriptExitCode;
    }

    public String getReason() {
        return reason;
    }
}
