/*
 * Wraps the list of realtime savepoints; the list is set only in the constructor and stored as
 * passed.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.dto.RealtimeSavepoint;

import java.util.List;

public class GetRealtimeSavepointsResponse {
    private List<RealtimeSavepoint> savepoints;
    public List<RealtimeSavepoint> getSavepoints() {
        return savepoints;
    }

    public GetRealtimeSavepointsResponse(List<RealtimeSavepoint> savepoints) {
        this.savepoints = savepoints;

    }
}
