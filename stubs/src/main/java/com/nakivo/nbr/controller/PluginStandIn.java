/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * Common part of the plugin stand-ins: keeps the services the host hands in and refuses the work.
 */
public abstract class PluginStandIn implements Plugin {

    protected LogService logService;
    protected LocalizationService localizationService;
    protected ProductMetadataService productMetadataService;
    protected JvmArgumentsProvider jvmArgumentsProvider;
    protected SettingsService settingsService;

    @Override
    public Plugin setLogService(LogService logService) {
        this.logService = logService;
        return this;
    }

    @Override
    public Plugin setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
        return this;
    }

    @Override
    public Plugin setProductMetadataService(ProductMetadataService productMetadataService) {
        this.productMetadataService = productMetadataService;
        return this;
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

    public static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("The production plugin library is not part of this build; run in emulator mode (flag.production=false).");
    }
}
