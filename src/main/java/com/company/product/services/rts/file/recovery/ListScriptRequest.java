/*
 * Listing request that adds a target path to the base script settings. The setters are overridden
 * with narrowed return types so a fluent chain keeps the ListScriptRequest type and can end in
 * setPath.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

public class ListScriptRequest extends ScriptRequest {

    private String path;

    @Override
    public ListScriptRequest setDebug(boolean debug) {
        return (ListScriptRequest) super.setDebug(debug);
    }

    @Override
    public ListScriptRequest setLogFile(String logFile) {
        return (ListScriptRequest) super.setLogFile(logFile);
    }

    @Override
    public ListScriptRequest setScriptName(String scriptName) {
        return ((ListScriptRequest) super.setScriptName(scriptName));
    }

    public String getPath() {
        return path;
    }

    /**
     * Stores the path as given; generateListRequest has already removed one trailing backslash.
     */
    public ListScriptRequest setPath(String path) {
        this.path = path;
        return this;
    }

}
