/*
 * Holds the transporter load results so that later job actions can read them from the run context.
 */
package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;

public class ManageTransporterLoadState {

    /**
     * Keyed by object vid.
     */
    private Map<String, LoadResult> sourceObjectToLoad;

    public ManageTransporterLoadState(Map<String, LoadResult> sourceObjectToLoad) {
        this.sourceObjectToLoad = sourceObjectToLoad;
    }

    public Map<String, LoadResult> getSourceObjectToLoad() {
        return sourceObjectToLoad;
    }
}
