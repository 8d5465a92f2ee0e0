/*
 * Assembles the emulated vCloud plugin from the services the host injects through the setters.
 * getJobService and getEsxManagementService read the fields only when called, so the setters must
 * run first; a service not yet set is passed on as null. The job service gets the log, metadata
 * and localization services, while the ESX management service gets only the log service.
 */
package com.company.product.emulation.plugin.vcloud;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.emulation.plugin.vcloud.job.VcloudJobEmulatorService;
import com.company.product.emulation.plugin.vcloud.management.VcloudEsxManagementService;

/**
 * Emulated vCloud Director plugin. Each setter keeps its service and returns this, so the calls
 * can be chained; the services handed out are built anew from the fields on every call.
 */
public class VcloudPluginEmulator implements VcloudPlugin {
    private LogService ls;
    private ProductMetadataService pms;
    private LocalizationService locs;
    private JvmArgumentsProvider jvmArgumentsProvider;
    private SettingsService settingsService;

    @Override
    public Plugin setLogService(LogService ls) {
        this.ls = ls;
        return this;
    }

    /**
     * The parameter named ls here is the localization service; it is stored in locs, not in the
     * log service field.
     */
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

    @Override
    public JobService getJobService() {
        // Each call builds a new job service from the current fields, so a setter called later
        // affects only services obtained afterwards.
        return new VcloudJobEmulatorService(ls, pms, locs);
    }

    @Override
    public EsxManagementService getEsxManagementService() {
        return new VcloudEsxManagementService(ls);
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
