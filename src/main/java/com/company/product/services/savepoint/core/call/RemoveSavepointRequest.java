/*
 * Describes a request to remove savepoints of a target object. The remove action is fixed at
 * construction, and the target identifier and the list of savepoint UUIDs are set through chaining
 * setters.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.List;

public class RemoveSavepointRequest {
    private String targetObjectVid;
    /**
     * Holds a list of UUID strings, stored as the caller's list and null until it is set.
     */
    private List<String> savePointUuid;
    /**
     * This field has no setter, so the action cannot change after construction.
     */
    private BackupObject.REMOVE_ACTION removeAction;

    public RemoveSavepointRequest(BackupObject.REMOVE_ACTION removeAction) {
        this.removeAction = removeAction;
    }

    public String getTargetObjectVid() {
        return targetObjectVid;
    }

    public RemoveSavepointRequest setTargetObjectVid(String targetObjectVid) {
        this.targetObjectVid = targetObjectVid;
        return this;
    }

    public List<String> getSavePointUuid() {
        return savePointUuid;
    }

    public RemoveSavepointRequest setSavePointUuid(List<String> savePointUuid) {
        this.savePointUuid = savePointUuid;
        return this;
    }

    public BackupObject.REMOVE_ACTION getRemoveAction() {
        return removeAction;
    }
}
