/*
 * Base script request for calls that need a method name, a path and a mount port on top of
 * ScriptRequest. Its setters return this, and the inherited setters are overridden to return this
 * type, so subclasses can override them again with narrower types.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

public class MsAdScriptRequest extends ScriptRequest {
    private String method;
    private String path;
    private int mountPort;

    public String getMethod() {
        return method;
    }

    public MsAdScriptRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getPath() {
        return path;
    }

    public MsAdScriptRequest setPath(String path) {
        this.path = path;
        return this;
    }

    @Override
    public MsAdScriptRequest setDebug(boolean debug) {
        return (MsAdScriptRequest) super.setDebug(debug);
    }

    @Override
    public MsAdScriptRequest setLogFile(String logFile) {
        return (MsAdScriptRequest) super.setLogFile(logFile);
    }

    @Override
    public MsAdScriptRequest setScriptName(String scriptName) {
        return (MsAdScriptRequest) super.setScriptName(scriptName);
    }

    public int getMountPort() {
        return mountPort;
    }

    /**
     * mountPort is a primitive, so it reads 0 until set; no range check is made.
     */
    public MsAdScriptRequest setMountPort(int mountPort) {
        this.mountPort = mountPort;
        return this;
    }
}
