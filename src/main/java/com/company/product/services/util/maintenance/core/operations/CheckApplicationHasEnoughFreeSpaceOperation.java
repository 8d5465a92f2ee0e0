/*
 * Compares the usable space of the file store holding the userdata folder with a minimum read from
 * settings. When space falls below it, an alarm event carrying the support address and the limit
 * is raised.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.EventError239;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CheckApplicationHasEnoughFreeSpaceOperation {

    @Autowired
    @Qualifier("SettingsService") private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain") protected Alerter alerter;

    public void run() throws MaintenanceServiceException {

        try {

            alerter.l7info("services.maintenance.check.free.space.start");
            Long minFreeSpaceByte =  settingsService.getLongValue("system.product.min.free.space.byte", 2147483648L);
            File productFolder = new File("userdata");
            long freeSpace;
            // If the file store cannot be read, the error is logged and File.getUsableSpace is
            // used instead; that returns 0 when the path names no partition, which then raises the
            // alarm.
            try {
                FileStore store = Files.getFileStore(productFolder.toPath());
                freeSpace = store.getUsableSpace();
            } catch (Throwable t) {
                alerter.error(t);
                freeSpace = productFolder.getUsableSpace();
            }

            // The comparison is strictly less than, so free space exactly equal to the minimum
            // raises nothing; this check never dismisses an alarm raised earlier.
            if(freeSpace < minFreeSpaceByte) {
                alerter.alarmError(EventConstants.SOURCE.MAINTENANCE, new EventError239(
                        VersionService.getProductVersion().getSupportEmail(), minFreeSpaceByte));
            }
        } catch(Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

}
