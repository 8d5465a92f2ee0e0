/*
 * Serves as a universal plugin whose feature services are emulators. The host injects services
 * through the setters, each of which stores its argument and returns this so calls can be chained.
 * Every getter builds a fresh emulator on each call, passing the log, metadata and localization
 * services held at that moment. Those setters therefore need to run first, or the emulators
 * receive null. The tape emulator takes no services.
 */
package com.company.product.emulation.plugin.universal;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.emulation.plugin.universal.exportbackup.UniversalExportBackupServiceEmulator;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.UniversalTransporterServiceEmulator;

public class UniversalPluginEmulator implements UniversalPlugin
{
	/**
	 * Shared by the transporter, repository and export emulators created below; null until the
	 * matching setter is called.
	 */
	private LogService ls;
	private ProductMetadataService pms;
	private LocalizationService locs;
	

	
	@Override
	public TransporterService getTransporterService()
	{
		return new UniversalTransporterServiceEmulator(ls, pms, locs);
	}
	
	@Override
	public RepositoryService getBackupRepositoryService()
	{
		return new UniversalRepositoryServiceEmulator(ls, pms, locs);
	}
	
	@Override
	public ExportBackupService getExportBackupService()
	{
		return new UniversalExportBackupServiceEmulator(ls, pms, locs);
	}

	@Override
	public TapeService getTapeService()
	{
		// Unlike the other getters, passes none of the stored services.
		return new UniversalTapeServiceEmulator();
	}
	
	@Override
	public Plugin setLogService(LogService ls)
	{
		this.ls = ls;
		return this;
	}
	
	@Override
	public Plugin setLocalizationService(LocalizationService ls)
	{
		// The parameter is named ls but holds the localization service; it goes into locs, not
		// into the log field.
		this.locs = ls;
		return this;
	}
	
	@Override
	public Plugin setProductMetadataService(ProductMetadataService pms)
	{
		this.pms = pms;
		return this;
	}
	
	@Override
	public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider)
	{
		this.jvmArgumentsProvider = jvmArgumentsProvider;
		return this;
	}
	
	@Override
	public Plugin setSettingsService(SettingsService settingsService)
	{
		this.settingsService = settingsService;
		return this;
	}
	
	private JvmArgumentsProvider jvmArgumentsProvider;
	private SettingsService settingsService;
}
