/*
 * Event recorded when a recovery point export operation starts, keeping the session and operation
 * UUIDs, the session and export request DTOs and who initiated the request. Title and description
 * are built once in the constructor from the recovery type and backup object name, which are not
 * kept as fields. Fluent setters return the event itself for chaining.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import org.apache.commons.lang3.StringUtils;

/**
 *  Event fires when recovery point export operation started.
 */
@EventObject(
        uuid = "257172466CC94914BA3883301C404E9B",
        id = "flr.export.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class RecoveryExportStartedEvent extends AbstractEvent {
    private String sessionUuid;
    private String operationUuid;
    private SessionRequestDto sessionRequest;
    private ExportRequestDto exportRequest;
    private AbstractRequest.INITIATOR initiator;

    // No status is passed, so there is no switch here and the started keys carry no result suffix.
    public RecoveryExportStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
                                      ExportRequestDto exportRequest, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        // The capitalized recovery type name, e.g. "file" to "File", is the title argument and the
        // first description argument, with backupObjectName as the second.
        setL7Title("services.flr.export.started.title", StringUtils.capitalize(recoveryTypeName));
        setL7Description("services.flr.export.started.text", StringUtils.capitalize(recoveryTypeName),
                backupObjectName);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    // Setters change only the stored fields; the title and description keep what the constructor
    // built, so later changes are not reflected in them.
    public RecoveryExportStartedEvent setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public RecoveryExportStartedEvent setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public RecoveryExportStartedEvent setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public ExportRequestDto getExportRequest() {
        return exportRequest;
    }

    public RecoveryExportStartedEvent setExportRequest(ExportRequestDto exportRequest) {
        this.exportRequest = exportRequest;
        return this;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }

    // Replaces the initiator given to the constructor; it is the only started event here whose
    // initiator can be changed after construction.
    public RecoveryExportStartedEvent setInitiator(AbstractRequest.INITIATOR initiator) {
        this.initiator = initiator;
        return this;
    }
}
