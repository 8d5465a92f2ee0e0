/*
 * Event raised when an export to an NFS directory starts. It records the operation uuid, the NFS
 * request data and the initiator, and its description is built from the target path and the
 * format. An ExportToNfsFinishedEvent for the same operation can carry the same uuid.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;

@EventObject(uuid = "2C90943A57B123A30157B123A320015", id = "exportbackup.nfs.started",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ExportToNfsStartedEvent extends AbstractEvent {
    private String operationUuid;
    // Stores the caller's DTO reference. Edits made through that reference after construction are
    // visible here.
    private NfsExportJsonDto exportRequest;
    // The initiator is stored for readers of the event only and is not used in the localized text.
    private AbstractRequest.INITIATOR initiator;

    public ExportToNfsStartedEvent(String operationUuid, NfsExportJsonDto exportRequest, AbstractRequest.INITIATOR initiator) {
        this.operationUuid = operationUuid;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        setL7Title("exportbackup.nfs.started.title");
        // The path comes before the format, matching the exportbackup.nfs.started.text
        // placeholders. A null request or a null format throws NullPointerException.
        setL7Description("exportbackup.nfs.started.text", exportRequest.getPath(), exportRequest.getFormat().toString());
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public NfsExportJsonDto getExportRequest() {
        return exportRequest;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
