/*
 * Script request that carries a method name, with START_INSTANCE and STOP_INSTANCE as two named
 * method strings. setDebug and setLogFile are overridden only to return this subtype, so chained
 * calls can still reach setMethod.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

public class MsAdInstanceRequest extends ScriptRequest {
    public static final String START_INSTANCE = "StartInstance";
    public static final String STOP_INSTANCE = "StopInstance";

    private String method;

    public String getMethod() {
        return method;
    }

    public MsAdInstanceRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    public MsAdInstanceRequest setDebug(boolean debug) {
        return (MsAdInstanceRequest) super.setDebug(debug);
    }

    @Override
    public MsAdInstanceRequest setLogFile(String logFile) {
        return (MsAdInstanceRequest) super.setLogFile(logFile);
    }
}
