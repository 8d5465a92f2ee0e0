/*
 * Emulates a Hyper-V plugin: the host injects services through chainable setters, each returning
 * this, and getJobService later hands the log, metadata and localization services to a new
 * emulated job service. Volatile-object removal logs the request, then its failure count picks the
 * outcome: an exception, two error notifications, or a quiet return.
 */
package com.company.product.emulation.plugin.hyperv;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.hyperv.plugin.HypervPlugin;
import com.company.product.emulation.plugin.hyperv.job.HypervJobEmulatorService;

public class HypervPluginEmulator implements HypervPlugin, SupportsVolatileObjectProcessing {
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
     * Builds a new job service on every call from the fields as they stand then, so the log,
     * metadata and localization setters should run first; any of them not yet called passes null.
     */
    public JobService getJobService() {
        return new HypervJobEmulatorService(ls, pms, locs);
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

    @Override
    public void remove(RemoveVolatileObjectRequest r) throws GenericException {
        ls.getDefaultLogger().info("Emulator: deleting '" + r.getObjectType() + "/" + r.getObjectIdentifier());
        // Failure count selects the outcome: 0 throws GenericException, 1 posts two error
        // notifications and returns normally, and any other value (2, 5 or a negative one) returns
        // after only the log line.
        if (r.getFailureCount() == 0) {
            throw new GenericException("test fail in emulator");
        }
        else if (r.getFailureCount() == 1) {
            // Each notification is built by the request's listener from an ID and a single string
            // hint, then posted through that same listener; error34 goes out before error20.
            PluginEventListener l = r.getPluginEventListener();
            l.post(l.create(NotificationService.ID.error34, new Hint[]{StringHint.of("snapshot name")}));
            l.post(l.create(NotificationService.ID.error20, new Hint[]{StringHint.of("snapshot name")}));
        }
    }
}
