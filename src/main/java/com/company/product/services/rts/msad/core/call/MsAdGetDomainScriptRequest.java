/*
 * Adds two string lists, mounted and mapping, to the script request. Each of the six setters
 * declared by MsAdScriptRequest is overridden only to narrow its return type, so a chain such as
 * setMethod(...).setMounted(...) still compiles after an inherited setter.
 */
package com.company.product.services.rts.msad.core.call;

import java.util.List;

public class MsAdGetDomainScriptRequest extends MsAdScriptRequest {
    private List<String> mounted;
    private List<String> mapping;

    public List<String> getMounted() {
        return mounted;
    }

    public MsAdGetDomainScriptRequest setMounted(List<String> mounted) {
        this.mounted = mounted;
        return this;
    }

    public List<String> getMapping() {
        return mapping;
    }

    public MsAdGetDomainScriptRequest setMapping(List<String> mapping) {
        this.mapping = mapping;
        return this;
    }


    /**
     * The cast relies on the parent setter returning this same object; MsAdScriptRequest forwards
     * setDebug to ScriptRequest, so it holds only while ScriptRequest.setDebug returns this.
     */
    @Override
    public MsAdGetDomainScriptRequest setDebug(boolean debug) {
        return (MsAdGetDomainScriptRequest) super.setDebug(debug);
    }

    @Override
    public MsAdGetDomainScriptRequest setLogFile(String logFile) {
        return (MsAdGetDomainScriptRequest) super.setLogFile(logFile);
    }

    @Override
    public MsAdGetDomainScriptRequest setMethod(String method) {
        return (MsAdGetDomainScriptRequest) super.setMethod(method);
    }

    @Override
    public MsAdGetDomainScriptRequest setPath(String path) {
        return (MsAdGetDomainScriptRequest) super.setPath(path);
    }

    @Override
    public MsAdGetDomainScriptRequest setScriptName(String scriptName) {
        return (MsAdGetDomainScriptRequest) super.setScriptName(scriptName);
    }

    @Override
    public MsAdGetDomainScriptRequest setMountPort(int mountPort) {
        return (MsAdGetDomainScriptRequest) super.setMountPort(mountPort);
    }
}
