/*
 * Starts repository maintenance with three switches that pick which steps run. Its toString
 * includes the base fields.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryStartMaintenanceRequest extends RepositoryMaintenanceRequest {
    /**
     * The constructor does not set these three, so all of them start false. Callers must turn on
     * the steps they want through the chained setters before calling startMaintenance.
     */
    private boolean checkAndRepair;
    private boolean consolidate;
    private boolean verify;

    public RepositoryStartMaintenanceRequest(PluginBackupRepository repository, MaintenanceListener maintenanceListener,
                                             ProgressListener progressListener, StopCheckCallback stopCheckCallback) {
        super(repository, maintenanceListener, progressListener, stopCheckCallback);
    }
}
