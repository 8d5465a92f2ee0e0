/*
 * An immutable result that says whether a chain is broken, with a text for logging. Both are set
 * only in the constructor.
 */
package com.company.product.services.tape.backup.core.call;

public class CheckBrokenChainResponse {
    private boolean isBroken;
    private String logInfo;

    public CheckBrokenChainResponse(boolean isBroken, String logInfo) {
        this.isBroken = isBroken;
        this.logInfo = logInfo;
    }

    public boolean isBroken() {
        return isBroken;
    }

    public String getLogInfo() {
        return logInfo;
    }
}
