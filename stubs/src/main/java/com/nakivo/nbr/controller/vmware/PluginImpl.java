/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.vmware;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.nakivo.nbr.controller.PluginStandIn;

public class PluginImpl extends PluginStandIn implements VmwarePlugin, UniversalPlugin {

    @Override
    public JobService getJobService() {
        throw unavailable();
    }

    @Override
    public EsxManagementService getEsxManagementService() {
        throw unavailable();
    }

    @Override
    public RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request) {
        throw unavailable();
    }

    @Override
    public TransporterService getTransporterService() {
        throw unavailable();
    }

    @Override
    public RepositoryService getBackupRepositoryService() {
        throw unavailable();
    }

    @Override
    public ExportBackupService getExportBackupService() {
        throw unavailable();
    }

    @Override
    public TapeService getTapeService() {
        throw unavailable();
    }
}
