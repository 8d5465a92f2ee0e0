/*
 * Describes the removal of a single backup object: the bo to remove, a remove action fixed at
 * construction, and three switches. By default destroy is on, bulk removal is off and state checks
 * are enforced. Setters return this for chaining.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

public class RemoveBackupObjectRequest extends VolatileObjectAwareRequest {

    private BackupObject bo;
    /**
     * Defaults to true, so a request that never calls setDestroy asks for destroy.
     */
    private boolean destroy = true;
    private boolean isBulkRemoval = false;

    private boolean ignoreStateChecks = false;

    /**
     * Has no setter; only the constructor assigns it, so it cannot change after creation, though
     * it is null if null was passed in.
     */
    private BackupObject.REMOVE_ACTION removeAction;

    public RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION removeAction) {
        this.removeAction = removeAction;
    }

    public boolean isDestroy() {
        return destroy;
    }

    public RemoveBackupObjectRequest setDestroy(boolean destroy) {
        this.destroy = destroy;
        return this;
    }

    public BackupObject getBo() {
        return bo;
    }

    public RemoveBackupObjectRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }

    public boolean isIgnoreStateChecks() {
        return ignoreStateChecks;
    }

    public RemoveBackupObjectRequest setIgnoreStateChecks(boolean ignoreStateChecks) {
        this.ignoreStateChecks = ignoreStateChecks;
        return this;
    }

    public boolean isBulkRemoval() {
        return isBulkRemoval;
    }

    public RemoveBackupObjectRequest setBulkRemoval(boolean bulkRemoval) {
        isBulkRemoval = bulkRemoval;
        return this;
    }

    public BackupObject.REMOVE_ACTION getRemoveAction() {
        return removeAction;
    }

}
