/*
 * Collects, through chained calls, the session context, the resources to upload and the script
 * requests for one run; both lists fill in call order and are handed out live.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;

import java.util.ArrayList;
import java.util.List;

/**
 * One script run on the machine of an agent session: the files to upload, among them the one to
 * run, and the requests to write beside them.
 */
public class ExecuteRequest {

    private AgentSessionContext context;
    private final List<ScriptRequest> scriptRequests = new ArrayList<>();
    /**
     * Uploaded in this order, and the last resource marked executable is the one that runs.
     */
    private final List<UploadResource> uploadResources = new ArrayList<>();

    public AgentSessionContext getContext() {
        return context;
    }

    /**
     * The context stays null until set, and the run reads its host info from it.
     */
    public ExecuteRequest setContext(AgentSessionContext context) {
        this.context = context;
        return this;
    }

    public List<ScriptRequest> getScriptRequests() {
        return scriptRequests;
    }

    public ExecuteRequest addScriptRequest(ScriptRequest scriptRequest) {
        scriptRequests.add(scriptRequest);
        return this;
    }

    /**
     * Returns the internal list, so changes made through it affect the run.
     */
    public List<UploadResource> getUploadResources() {
        return uploadResources;
    }

    public ExecuteRequest addUploadResource(UploadResource uploadResource) {
        uploadResources.add(uploadResource);
        return this;
    }
}
