/*
 * Event raised when a backup export of a VM starts. Its title names the source object, and its
 * description names the bo name and then the source object. No argument is stored.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "FAE88BE9E50B4446AE4B5C5CD1FD2708", id = "exportbackup.vm.local.started",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ExportBackupVmStartedEvent extends AbstractEvent {
    public ExportBackupVmStartedEvent(String sourceObject, String boName) {
        setL7Title("exportbackup.vm.started.title", sourceObject);
        // Puts boName before sourceObject, which must match the placeholder order of
        // exportbackup.vm.started.text.
        setL7Description("exportbackup.vm.started.text", boName, sourceObject);
    }
}
