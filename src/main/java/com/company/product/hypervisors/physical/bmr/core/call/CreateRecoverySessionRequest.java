/*
 * Request to create a recovery session, sent as an AsyncSupportedRequest. It names the session,
 * host and address, a master password, the backup object and savepoint to restore, and a disk
 * mapping. Every setter returns this, so a caller can fill in the whole request in one fluent
 * chain before sending it.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.Map;

public class CreateRecoverySessionRequest extends AsyncSupportedRequest {

    private String sessionUuid;
    private String host;
    private String address;
    private String masterPassword;
    private String backupObjectVid;
    private String savepointVid;
    /**
     * A mapping from string keys to string values. Its accessors are named getDiskMapping and
     * setDiskMapping rather than after the field, so bean-style access sees the property as
     * diskMapping, not disksMapping.
     */
    private Map<String, String> disksMapping;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public CreateRecoverySessionRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getHost() {
        return host;
    }

    public CreateRecoverySessionRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public CreateRecoverySessionRequest setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getMasterPassword() {
        return masterPassword;
    }

    public CreateRecoverySessionRequest setMasterPassword(String masterPassword) {
        this.masterPassword = masterPassword;
        return this;
    }

    public String getBackupObjectVid() {
        return backupObjectVid;
    }

    public CreateRecoverySessionRequest setBackupObjectVid(String backupObjectVid) {
        this.backupObjectVid = backupObjectVid;
        return this;
    }

    public String getSavepointVid() {
        return savepointVid;
    }

    public CreateRecoverySessionRequest setSavepointVid(String savepointVid) {
        this.savepointVid = savepointVid;
        return this;
    }

    public Map<String, String> getDiskMapping() {
        return disksMapping;
    }

    /**
     * Stores the caller's map reference itself rather than a copy, so later changes to that map
     * show through this request.
     */
    public CreateRecoverySessionRequest setDiskMapping(Map<String, String> disksMapping) {
        this.disksMapping = disksMapping;
        return this;
    }
}
