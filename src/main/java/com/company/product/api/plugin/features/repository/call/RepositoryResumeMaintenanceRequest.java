/*
 * Marks repository maintenance as a resume of earlier work. It adds no fields and forwards all
 * four arguments to the base class.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.ToString;

@ToString(callSuper = true)
public class RepositoryResumeMaintenanceRequest extends RepositoryMaintenanceRequest {

    /**
     * Unlike the start request, it carries no checkAndRepair, consolidate or verify flags.
     */
    public RepositoryResumeMaintenanceRequest(PluginBackupRepository repository, MaintenanceListener maintenanceListener,
                                              ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(repository, maintenanceListener, progressListener, stopCheckCallback);
    }
}
