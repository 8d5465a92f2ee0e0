/*
 * Created by PluginFactory.createPlugin, a Plugin receives five host services: logging,
 * localization, product metadata, JVM arguments and settings. For example,
 * factory.createPlugin(PLUGIN_TYPE.AWS).setLogService(log).setSettingsService(settings) injects
 * two of them in one expression.
 */
package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * A plugin instance. The host hands in its services through these setters before any other call;
 * each returns the plugin so the calls can be chained.
 */
public interface Plugin {

    Plugin setLogService(LogService logService);

    Plugin setLocalizationService(LocalizationService localizationService);

    Plugin setProductMetadataService(ProductMetadataService productMetadataService);

    Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider);

    Plugin setSettingsService(SettingsService settingsService);
}
