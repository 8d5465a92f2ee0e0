/*
 * Event raised when a backup export of a VM finishes. The constructor builds its title from the
 * source object, then builds its description from the bo name, the source object, the localized
 * status and the reason. The arguments are only used for the text and are not kept as fields.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.exportbackup.ExportBackupConstants;

@EventObject(uuid = "B7D3C9F43699451D86FA569D891BDF7D", id = "exportbackup.vm.finished",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ExportBackupVmFinishedEvent extends AbstractExportBackupFinishedEvent {
    public ExportBackupVmFinishedEvent(String sourceObject, String boName, ExportBackupConstants.OPERATION_STATUS status, String failedReason) {
        setL7Title("exportbackup.vm.finished.title", sourceObject);
        // The order of the arguments here sets the placeholder order for the
        // exportbackup.vm.finished.text message. A status that getStatus does not map throws
        // before the description is set.
        setL7Description("exportbackup.vm.finished.text", boName, sourceObject, getStatus(status), getReason(failedReason));
    }
}
