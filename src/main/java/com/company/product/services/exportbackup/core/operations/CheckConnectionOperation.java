/*
 * Checks whether a transporter host can reach an NFS or CIFS share. run forwards to
 * checkShareConnection, which copies the host settings into a TransporterHostInfo and asks the
 * universal plugin's export-backup service to test the folder. A plugin GenericException becomes a
 * response with connected false and a readable reason, while other folder types and any other
 * throwable reach the caller as ExportBackupServiceException.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CheckConnectionOperation {

    @Autowired
    private PluginService pluginService;

    /**
     * Logs each GenericException from a failed test and is also handed, together with alerterDump,
     * to the plugin log service created per call.
     */
    @Autowired
    @Qualifier("AlerterExportBackup")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * exportType is used only in the reason text of a failed check.
     */
    public ConnectionCheckingResponse run(TransporterHost transporterHost, PluginFolder folder,
                                          ExportBackupConstants.EXPORT_TYPE exportType)
            throws ExportBackupServiceException {
        return checkShareConnection(transporterHost, folder, exportType);
    }

    private ConnectionCheckingResponse checkShareConnection(TransporterHost transporterHost,
                                                            PluginFolder folder,
                                                            ExportBackupConstants.EXPORT_TYPE exportType)
            throws ExportBackupServiceException {
        try {
            // Only NFS and CIFS folders can be tested; any other PluginFolder falls to the
            // FeatureNotSupportedException branch.
            if ((folder instanceof PluginNfsFolder) || (folder instanceof PluginCifsFolder)) {
                ExportBackupService exportBackupServicePlugin = getPluginExportBackupService();
                // Copies name, address, port, data port range, load factor, converted logging
                // level, the runtime key and fingerprint bytes and the proxy flag from the host.
                TransporterHostInfo transporterHostInfo = new TransporterHostInfo(transporterHost.getName(),
                        transporterHost.getHost(),
                        transporterHost.getPort(), transporterHost.getDataPortRangeStart(),
                        transporterHost.getDataPortRangeEnd(), transporterHost.getLoadFactor(),
                        DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class,
                                transporterHost.getLoggingLevel()),
                        transporterHost.getRuntimeInfo().getKeyInBytes(),
                        transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                        Boolean.valueOf(transporterHost.getIsProxyTransporter()));
                // A call that returns means the share is reachable; only GenericException is
                // turned into a negative answer, other exceptions go to the outer catch.
                try {
                    exportBackupServicePlugin.testShareConnection(transporterHostInfo, folder);
                    return new ConnectionCheckingResponse().setConnected(true);
                } catch (GenericException e) {
                    alerter.error(e);
                    // The location in the reason is NFS for a PluginNfsFolder and CIFS otherwise,
                    // which here can only be a PluginCifsFolder.
                    return new ConnectionCheckingResponse().setConnected(false)
                            .setReason(ExportBackupUtils.getReasonTextByErrorCode(e, transporterHost.getName(),
                                    folder.getPath(),
                                    (folder instanceof PluginNfsFolder ? ExportBackupConstants.LOCATION.NFS
                                            : ExportBackupConstants.LOCATION.CIFS), transporterHost.isLinuxTransporter(), exportType));
                }
            } else {
                // Thrown inside the try, so the outer catch wraps it like every other failure.
                throw new FeatureNotSupportedException();
            }
        } catch (Throwable t) {
            // Catches Throwable, so errors, and exceptions thrown while building the failure
            // reason, also surface as ExportBackupServiceException.
            throw new ExportBackupServiceException(t);
        }
    }

    /**
     * Creates a new plugin log service and plugin instance on every call and casts the plugin to
     * UniversalPlugin; a PluginServiceException here is wrapped by the caller's catch.
     */
    private ExportBackupService getPluginExportBackupService() throws PluginServiceException {
        //@formatter:off
        PluginLogServiceImpl pluginLogService
                    = new PluginLogServiceImpl(alerter, alerterDump);
        //@formatter:on

        UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                pluginLogService);

        return plugin.getExportBackupService();
    }

}
