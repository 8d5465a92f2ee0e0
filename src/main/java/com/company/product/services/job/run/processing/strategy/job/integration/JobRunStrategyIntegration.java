/*
 * Extension point that integrations implement to report supported job types and to add post-run
 * actions.
 */
package com.company.product.services.job.run.processing.strategy.job.integration;

import java.util.Collections;
import java.util.List;

public interface JobRunStrategyIntegration {

    GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes();

    /**
     * Returns an empty list by default, so an integration adds no post-run actions unless it
     * overrides this.
     */
    default List<String> getPostRunActionNames() {
        return Collections.emptyList();
    }

}
