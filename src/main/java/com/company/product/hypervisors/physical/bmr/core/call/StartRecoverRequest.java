/*
 * Request to start recovery in a session, naming the session UUID, the backup object and savepoint
 * to restore, and a disk mapping. It extends AsyncSupportedRequest, and each setter returns this
 * for chaining.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.Map;

public class StartRecoverRequest extends AsyncSupportedRequest {

    private String sessionUuid;
    private String backupObjectVid;
    private String savepointVid;
    /**
     * Unlike CreateRecoverySessionRequest, the accessors here keep the field's name:
     * getDisksMapping and setDisksMapping.
     */
    private Map<String, String> disksMapping;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public StartRecoverRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getBackupObjectVid() {
        return backupObjectVid;
    }

    public StartRecoverRequest setBackupObjectVid(String backupObjectVid) {
        this.backupObjectVid = backupObjectVid;
        return this;
    }

    public String getSavepointVid() {
        return savepointVid;
    }

    public StartRecoverRequest setSavepointVid(String savepointVid) {
        this.savepointVid = savepointVid;
        return this;
    }

    public Map<String, String> getDisksMapping() {
        return disksMapping;
    }

    /**
     * Keeps the caller's map reference rather than a copy.
     */
    public StartRecoverRequest setDisksMapping(Map<String, String> disksMapping) {
        this.disksMapping = disksMapping;
        return this;
    }
}
