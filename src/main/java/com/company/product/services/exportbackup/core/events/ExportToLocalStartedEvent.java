/*
 * Event raised when an export to a local directory starts. It stores the operation uuid and the
 * request data. Unlike the CIFS and NFS start events, it keeps no initiator, and its description
 * names only the format, not a path.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;

@EventObject(uuid = "2C90943A57B123A30157B123A320011", id = "exportbackup.local.started",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ExportToLocalStartedEvent extends AbstractEvent {
    private String operationUuid;
    // Holds the DTO reference given to the constructor, not a copy.
    private LocalExportJsonDto exportRequest;

    public ExportToLocalStartedEvent(String operationUuid, LocalExportJsonDto exportRequest) {
        this.operationUuid = operationUuid;
        this.exportRequest = exportRequest;
        setL7Title("exportbackup.local.started.title");
        // getFormat() is dereferenced, so a null request or a null format throws
        // NullPointerException during construction.
        setL7Description("exportbackup.local.started.text", exportRequest.getFormat().toString());
    }

    public LocalExportJsonDto getExportRequest() {
        return exportRequest;
    }

    public String getOperationUuid() {
        return operationUuid;
    }
}
