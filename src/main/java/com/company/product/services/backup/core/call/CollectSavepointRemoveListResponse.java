/*
 * Reports the savepoints chosen for removal, grouped by their BackupObject, plus a count of
 * uncorrupted savepoints. Both values are fixed at construction.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;
import java.util.Map;

public class CollectSavepointRemoveListResponse {
    /**
     * BackupObject is used as a map key, so lookups depend on its equals and hashCode.
     */
    private Map<BackupObject, List<Savepoint>> savepoints;
    private int uncorruptedSavepointCount;

    public CollectSavepointRemoveListResponse(Map<BackupObject, List<Savepoint>> savepoints, int uncorruptedSavepointCount) {
        this.savepoints = savepoints;
        this.uncorruptedSavepointCount = uncorruptedSavepointCount;
    }

    public Map<BackupObject, List<Savepoint>> getSavepoints() {
        return savepoints;
    }

    public int getUncorruptedSavepointCount() {
        return uncorruptedSavepointCount;
    }
}
