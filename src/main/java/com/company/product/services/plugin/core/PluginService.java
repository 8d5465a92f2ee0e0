/*
 * Builds ready-to-use plugins: it picks a plugin factory by run mode, asks it for the plugin of
 * the requested type, and injects localization, logging, product metadata, JVM argument and
 * settings services before handing it back. Startup in init registers the shared plugin-data
 * storage folder and installs the global rendering service. Each plugin's metadata service is
 * rooted in that folder. Failures are reported through the alerter and reach callers only as a
 * null result.
 */
package com.company.product.services.plugin.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.factory.services.rendering.GlobalRenderingService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.services.LocalizationServiceImpl;
import com.company.product.services.plugin.core.services.PluginProductMetadataServiceImpl;
import com.company.product.services.plugin.core.services.PluginSettingsServiceImpl;
import com.company.product.services.plugin.core.services.RenderingServiceImpl;
import com.company.product.services.rts.office365.core.jvm.JvmArgumentsProviderService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PluginService {

  @Autowired
  private BrandingResolver brandingResolver;

  @Autowired
  private StorageFolderService storageFolderService;

  @Autowired
  private ConfigurationInfoService configurationInfoService;

  @Autowired
  private JvmArgumentsProviderService jvmArgumentsProviderService;

  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;

  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Autowired
  private RunAsService runAsService;


  /**
   * Runs once after injection; the folder must be registered here because createPluginInstance
   * looks it up by the same name for every plugin. The rendering service is set statically, so all
   * plugins share it rather than each receiving one.
   */
  @PostConstruct
  private void init() throws StorageFolderServiceException {
    this.storageFolderService.register("plugin-data", true, false);
    GlobalRenderingService.setRenderingService(new RenderingServiceImpl());
  }

  /**
   * Convenience overload that keeps certificate validation on by passing false for
   * isIgnoredCertificateValidation.
   */
  public <T extends Plugin> T createPluginInstance(PluginConstants.PLUGIN_TYPE type, LogService logService) throws PluginServiceException {
    return createPluginInstance(type, logService, false);
  }

  public <T extends Plugin> T createPluginInstance(PluginConstants.PLUGIN_TYPE type, LogService logService, boolean isIgnoredCertificateValidation)
      throws PluginServiceException {
    try {
      PluginFactory pluginFactory;
      // A new factory object is made on each call; production mode uses defaultPluginFactory, any
      // other mode the debug factory.
      if (VersionService.isProductionMode()) {
        pluginFactory = (PluginFactory) CommonConstants.defaultPluginFactory.newInstance();
      } else {
        pluginFactory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.newInstance();
      }

      Plugin plugin = pluginFactory.createPlugin(type);

      // Fetched before wiring so a missing installation UUID aborts creation; the
      // PluginServiceException it throws is caught below, so the caller gets null.
      final String uuid = getProductInstanceUuid();
      ProductMetadataService pluginMetadataService = new PluginProductMetadataServiceImpl(this.brandingResolver, this.storageFolderService.getFolder(
          "plugin-data"), uuid);

      // Settings calls made by the plugin run under a system account, not the caller's.
      final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
      plugin
          .setLocalizationService(new LocalizationServiceImpl())
          .setLogService(logService)
          .setProductMetadataService(pluginMetadataService)
          .setJvmArgumentsProvider(this.jvmArgumentsProviderService.getJvmArgumentsProvider())
          .setSettingsService(new PluginSettingsServiceImpl(this.settingsService, this.runAsService, accountInfo, isIgnoredCertificateValidation));

      // Unchecked cast: T is chosen by the caller, so requesting the wrong plugin subtype fails
      // with ClassCastException at the call site, not here.
      return (T) plugin;
    } catch (Throwable t) {
      // Any Throwable, including factory instantiation errors and the unknown-type exception, is
      // logged through the alerter and turned into null, so callers must check the result.
      this.alerter.error(t);
      return null;
    }
  }

  /**
   * Rejects a null or empty installation UUID with a localized message, so no metadata service is
   * built from an empty value.
   */
  private String getProductInstanceUuid() throws PluginServiceException {
    final String uuid = this.configurationInfoService.getProductInstallationUuid();
    if (uuid == null || uuid.isEmpty()) {
      throw new PluginServiceException(Lang.get("services.plugin.empty.uuid"));
    }
    return uuid;
  }

}
