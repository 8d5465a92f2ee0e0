/*
 * Fetches the log bundle from the transporter host used in a recovery session and writes the part
 * for the session's plugin into the job log. The bundle is collected as a zip into the temp
 * storage folder, read, and then deleted.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CollectBmrTransporterLogsOperation {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;


    /**
     * Never throws: any Throwable, including one caused by a null result from the collection call,
     * is logged and the run simply ends.
     */
    public void run(RecoveryInfo recoveryInfo) {

        File resultFile = null;

        try {
            alerter.l7info("physical.bmr.collect.logs.starting", recoveryInfo.getSessionUuid(), recoveryInfo.getTransporterHostInfo().getHost());
            File tempFolder = storageFolderService.getTempFolder();

            resultFile = transporterDiscoveryService.collectTransporterLogs(recoveryInfo.getTransporterHostInfo(), tempFolder, null);

            if(resultFile.exists()) {
                // Reads the zip entry named by the plugin UUID as text; an empty entry gets its
                // own message instead of an empty details line.
                String transporterLogs = ZipUtils.extractZipEntryContentAsString(resultFile, recoveryInfo.getPluginUuid());
                if(!transporterLogs.isEmpty()) {
                    alerter.l7info("physical.bmr.collected.logs.details", recoveryInfo.getSessionUuid(), transporterLogs);
                } else {
                    alerter.l7info("physical.bmr.target.logs.is.empty", recoveryInfo.getSessionUuid());
                }
            } else {
                alerter.l7info("physical.bmr.logs.not.exists", recoveryInfo.getSessionUuid(), resultFile.getAbsolutePath());
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Deletes the zip quietly on every path, so no temp file is left behind even after a
            // failure.
            if(resultFile != null && resultFile.exists()) {
                FileUtils.deleteQuietly(resultFile);
            }
        }
    }

}
