/*
 * Acts as a VMware plugin that stores the services handed to it through setters and builds job and
 * ESX management services from them on demand. Each setter returns this same object so calls can
 * be chained. The setters need to run before the getters, because getJobService and
 * getEsxManagementService pass along whatever log, metadata and localization services are stored
 * at that moment, or null if a setter was never called. Each getter call creates a new service
 * instance, and the real-time replication getter returns null.
 */
package com.company.product.emulation.plugin.vmware;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.emulation.plugin.vmware.job.VmwareJobEmulatorService;
import com.company.product.emulation.plugin.vmware.management.VmwareEsxManagementService;

public class VmwarePluginEmulator implements VmwarePlugin {

    /**
     * Passed to both the job service and the ESX management service.
     */
    private LogService ls;
    private ProductMetadataService pms;
    /**
     * Filled by setLocalizationService, whose parameter is also named ls.
     */
    private LocalizationService locs;
    private JvmArgumentsProvider jvmArgumentsProvider;
    private SettingsService settingsService;
    
    @Override
    public Plugin setLogService(LogService ls) {
        this.ls = ls;
        return this;
    }

    @Override
    public Plugin setLocalizationService(LocalizationService ls) {
        this.locs = ls;
        return this;
    }

    @Override
    public Plugin setProductMetadataService(ProductMetadataService pms) {
        this.pms = pms;
        return this;
    }

    /**
     * No caching: two calls give two separate job services that share the same stored log,
     * metadata and localization services.
     */
    public JobService getJobService() {
        return new VmwareJobEmulatorService(ls, pms, locs);
    }

    @Override
    public EsxManagementService getEsxManagementService() {
        // Needs only the log service; a new instance is built on every call.
        return new VmwareEsxManagementService(ls);
    }
    
    @Override
    public RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request) {
        return null;
    }

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }
    
    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }
}
