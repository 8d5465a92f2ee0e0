/*
 * Emulates a physical-machine plugin. The host injects services through setters, and each setter
 * stores its service and returns the same instance so calls can be chained. getJobService passes
 * the stored log, metadata and localization services to a new PhysicalJobEmulatorService on every
 * call. The setters therefore have to run before getJobService, because the job service gets
 * whatever the fields hold at that moment.
 */
package com.company.product.emulation.plugin.physical;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.physical.plugin.PhysicalPlugin;
import com.company.product.emulation.plugin.physical.job.PhysicalJobEmulatorService;

public class PhysicalPluginEmulator implements PhysicalPlugin, SupportsJobExecution, SupportsVolatileObjectProcessing {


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
     * Each call builds a separate job service. Nothing is cached, so services set after this call
     * never reach a job service that was already returned.
     */
    @Override
    public JobService getJobService() {
        return new PhysicalJobEmulatorService(ls, pms, locs);
    }

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        // Emulated volatile objects need no cleanup
    }

    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }



}
