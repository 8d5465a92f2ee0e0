/*
 * Targets savepoints of one backup object for removal: the bo, the list of savepoints, and a
 * remove action fixed at construction. isValid lets callers check the request before use.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

public class RemoveSavepointsRequest extends AsyncSupportedRequest {

    private BackupObject bo;
    private List<Savepoint> spList;

    public BackupObject getBo() {
        return bo;
    }

    private BackupObject.REMOVE_ACTION removeAction;

    public RemoveSavepointsRequest(BackupObject.REMOVE_ACTION removeAction)
    {
        this.removeAction = removeAction;
    }

    public RemoveSavepointsRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }

    public List<Savepoint> getSpList() {
        return spList;
    }

    public RemoveSavepointsRequest setSpList(List<Savepoint> spList) {
        this.spList = spList;
        return this;
    }

    /**
     * True only if spList is non-null and non-empty and bo is set. For example, an empty list
     * gives false even with bo present, and so does a null bo with a full list.
     */
    public boolean isValid() {
        return spList != null && !spList.isEmpty() && bo != null;
    }

    public BackupObject.REMOVE_ACTION getRemoveAction() {
        return removeAction;
    }
}
