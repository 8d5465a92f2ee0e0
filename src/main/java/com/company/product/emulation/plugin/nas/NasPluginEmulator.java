/*
 * Emulates a NAS plugin with job execution and volatile-object processing: the host injects
 * services through setters that each return this, and getJobService passes the log, metadata and
 * localization services to a new emulated NAS job service. Removal requests are accepted and left
 * unprocessed.
 */
package com.company.product.emulation.plugin.nas;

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
import com.company.product.api.plugin.plugins.nas.plugin.NasPlugin;
import com.company.product.emulation.plugin.nas.job.NasJobEmulatorService;

public class NasPluginEmulator implements NasPlugin, SupportsJobExecution, SupportsVolatileObjectProcessing {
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
     * Creates a fresh job service on each call using the services held at that moment; if the log,
     * metadata or localization setter has not run yet, null reaches the job service in its place.
     */
    @Override
    public JobService getJobService() {
        return new NasJobEmulatorService(ls, pms, locs);
    }

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    /**
     * Returns at once without reading the request or throwing, so every removal through this
     * plugin succeeds as far as the caller can tell.
     */
    @Override
    public void remove(RemoveVolatileObjectRequest r) throws GenericException {
    }
    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }
}
