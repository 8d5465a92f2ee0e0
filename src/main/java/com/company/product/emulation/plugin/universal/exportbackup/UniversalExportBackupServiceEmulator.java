/*
 * Emulates backup export to a local folder, a CIFS share or an NFS share without moving any data.
 * Each export method signals exportStarted on the request's listener, then runEmulation logs a
 * start line. It waits in 30 steps of 300 ms, about 9 seconds, while polling the request's stop
 * flag, and then logs a done line. A stop raises StoppedActionException, which the export methods
 * wrap in GenericException. Testing a share connection only waits 300 ms.
 */
package com.company.product.emulation.plugin.universal.exportbackup;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

public class UniversalExportBackupServiceEmulator implements ExportBackupService
{
	public UniversalExportBackupServiceEmulator(LogService ls, ProductMetadataService pms, LocalizationService locs)
	{
		this.ls = ls;
		this.pms = pms;
		this.locs = locs;
	}

	
	@Override
	public void exportToLocal(ExportToLocalRequest request) throws GenericException
	{
		try
		{
			request.getListener().exportStarted();
			
			// The title only changes the log text; all three targets run the same emulation.
			runEmulation("local", request);
			
			return;
		}
		catch(StoppedActionException e)
		{
			// Reached when the request's stop flag was seen; the done log line is then not
			// written.
			throw new GenericException(e);
		}
	}

	@Override
	public void exportToCifs(ExportToCifsRequest request) throws GenericException
	{
		try
		{
			request.getListener().exportStarted();
			
			runEmulation("CIFS", request);
			
			return;
		}
		catch(StoppedActionException e)
		{
			throw new GenericException(e);
		}
	
	}

	@Override
	public void exportToNfs(ExportToNfsRequest request) throws GenericException
	{
		try
		{
			request.getListener().exportStarted();
			
			runEmulation("NFS", request);
			
			return;
		}
		catch(StoppedActionException e)
		{
			throw new GenericException(e);
		}
	}
	

	@Override
	public void testShareConnection(TransporterHostInfo transporterHost, PluginFolder folder) throws GenericException
	{
		try
		{
			Utils.sleepPeacefully(300);
		}
		catch(Throwable t)
		{
			// Catches any Throwable from the sleep, including errors, and reports it as
			// GenericException.
			throw new GenericException(t);
		}
	}
	
	private final LogService ls;
	@SuppressWarnings("unused")
	private final ProductMetadataService pms;
	@SuppressWarnings("unused")
	private final LocalizationService locs;
	
	private void runEmulation(String title, CommonExportRequest request) throws StoppedActionException
	{
		ls.getDefaultLogger().info("Backup export emulation: " + title + " export starts.");
		
		for (int k = 0; k < 30; k++)
		{
			// Checked before each sleep, so a stop is noticed within about 300 ms; a request
			// already stopped throws before any wait.
			if (request.isStop())
				throw new StoppedActionException();
			Utils.sleepPeacefully(300);
		}
		
		ls.getDefaultLogger().info("Backup export emulation: " + title + " export done.");
	}

}
