/*
 * Plugin entry point that receives services from the host through setters and hands them to a job
 * service on demand. Each setter stores its argument and returns this, so calls can be chained.
 * getJobService builds the job service from the log, metadata, localization and JVM-argument
 * services held at that moment, so those setters must run first for the job service to receive
 * them.
 */
package com.company.product.emulation.plugin.office365;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.office365.plugin.Office365Plugin;
import com.company.product.emulation.plugin.office365.job.Office365JobEmulatorService;

public class Office365PluginEmulator implements Office365Plugin, SupportsJobExecution {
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

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    @Override
    public JobService getJobService() {
        // Nothing is cached: each call returns a separate service instance.
        return new Office365JobEmulatorService(ls, pms, locs, jvmArgumentsProvider);
    }

    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }
}
