/*
 * Provides an AWS plugin whose fluent setters store the injected services and return this for
 * chaining. Each getter builds a new service object from the services stored at the time of the
 * call, so the setters must run before the getters.
 */
package com.company.product.emulation.plugin.aws;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.aws.AwsPlugin;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;
import com.company.product.emulation.plugin.aws.job.AwsJobEmulatorService;
import com.company.product.emulation.plugin.aws.management.AwsManagementServiceImpl;

public class AwsPluginEmulator implements AwsPlugin {

    private LogService ls;

    private ProductMetadataService pms;

    private LocalizationService locs;

    private JvmArgumentsProvider jvmArgumentsProvider;

    private SettingsService settingsService;

    @Override
    public Plugin setLogService(LogService lsc) {
        ls = lsc;
        return this;
    }

    /**
     * The parameter named ls is the localization service and goes into locs, not the log service
     * field.
     */
    @Override
    public Plugin setLocalizationService(LocalizationService ls) {
        locs = ls;
        return this;
    }

    @Override
    public Plugin setProductMetadataService(ProductMetadataService pms) {
        this.pms = pms;
        return this;
    }

    /**
     * Each call creates a fresh job service; services set after the call do not reach instances
     * made earlier.
     */
    public JobService getJobService() {
        return new AwsJobEmulatorService(ls, pms, locs);
    }

    @Override
    public AwsManagementService getAwsManagementService() {
        // The management service receives only the log service.
        return new AwsManagementServiceImpl(ls);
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
