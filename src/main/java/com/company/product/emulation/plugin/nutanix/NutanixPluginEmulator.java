/*
 * Emulates a Nutanix plugin. Its setters store the injected services and return the plugin so
 * calls can be chained. getJobService builds a new job emulator on each call from the services set
 * at that moment, so the setters have to run first. remove fakes the removal of volatile objects,
 * and the request's failure count picks whether it throws, posts error notifications, or only
 * logs.
 */
package com.company.product.emulation.plugin.nutanix;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.nutanix.plugin.NutanixPlugin;
import com.company.product.emulation.plugin.nutanix.job.NutanixJobEmulatorService;

public class NutanixPluginEmulator implements NutanixPlugin, SupportsVolatileObjectProcessing {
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
     * The parameter is named ls but holds the localization service, which is stored in locs.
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

    /**
     * Each call builds a separate job service; if it runs before the setters, the service receives
     * nulls.
     */
    public JobService getJobService() {
        return new NutanixJobEmulatorService(this.ls, this.pms, this.locs);
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        // If setLogService was never called, ls is null and this call throws NullPointerException
        // before any outcome is chosen.
        this.ls.getDefaultLogger().info("Emulator: deleting '" + request.getObjectType() + "/" + request.getObjectIdentifier());
        // A failure count of zero always throws, so the first removal attempt fails.
        if (request.getFailureCount() == 0) {
            //test failure
            throw new GenericException("test fail in emulator");
        }
        // A count of one posts two error notifications and then returns normally; a count above
        // one only logs.
        if (request.getFailureCount() == 1) {
            //test error listing
            PluginEventListener listener = request.getPluginEventListener();
            listener.post(listener.create(NotificationService.ID.error34,
                    StringHint.of("snapshot name")));
            listener.post(listener.create(NotificationService.ID.error20,
                    StringHint.of("snapshot name")));
        }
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
