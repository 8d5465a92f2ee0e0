/*
 * Maps each BackupObject to the list of its Savepoint values to remove, together with a flag to
 * skip dependency checks. Both are fixed by the constructor, and there are no setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;
import java.util.Map;

public class RemoveBulkBackupObjectSavepointsRequest extends AsyncSupportedRequest {

    /**
     * The map reference is stored as given, so changes the caller later makes to that map are
     * visible through getBoSavepointsMap.
     */
    private Map<BackupObject, List<Savepoint>> boSavepointsMap;
    private boolean skipDependencyChecks;

    public RemoveBulkBackupObjectSavepointsRequest(Map<BackupObject, List<Savepoint>> boSavepointsMap, boolean skipDependencyChecks) {

        this.boSavepointsMap = boSavepointsMap;
        this.skipDependencyChecks = skipDependencyChecks;
    }

    public boolean isSkipDependencyChecks() {
        return skipDependencyChecks;
    }

    public Map<BackupObject, List<Savepoint>> getBoSavepointsMap() {
        return boSavepointsMap;
    }
}
