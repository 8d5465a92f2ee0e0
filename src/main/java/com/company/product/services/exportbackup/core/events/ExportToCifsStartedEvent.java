/*
 * Event raised when an export to a CIFS target starts. It keeps the operation uuid, the request
 * data and the initiator, and its description names the target path and the format. A matching
 * ExportToCifsFinishedEvent can carry the same operation uuid.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;

@EventObject(uuid = "2C90943A57B123A30157B123A320012", id = "exportbackup.cifs.started",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ExportToCifsStartedEvent extends AbstractEvent {
    private String operationUuid;
    // Holds the DTO reference that was passed in. Later changes made through that reference are
    // visible through getExportRequest.
    private CifsExportJsonDto exportRequest;
    // The initiator is kept only for readers of the event and does not appear in the title or
    // description.
    private AbstractRequest.INITIATOR initiator;

    public ExportToCifsStartedEvent(String operationUuid, CifsExportJsonDto exportRequest, AbstractRequest.INITIATOR initiator) {
        this.operationUuid = operationUuid;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        setL7Title("exportbackup.cifs.started.title");
        // Reads getPath() and getFormat() from exportRequest, so a null request or a null format
        // throws NullPointerException before the description is set.
        setL7Description("exportbackup.cifs.started.text", exportRequest.getPath(), exportRequest.getFormat().toString());
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public CifsExportJsonDto getExportRequest() {
        return exportRequest;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
