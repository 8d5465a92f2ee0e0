/*
 * Event recorded when a recovery forward operation starts, keeping the session and operation
 * UUIDs, the session and forward request DTOs and who initiated the request. Title and description
 * are built once in the constructor from the recovery type and backup object name, which are not
 * kept as fields. Fluent setters return the event itself for chaining.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import org.apache.commons.lang3.StringUtils;

/**
 *  Event fires when recovery forward operation started.
 */
@EventObject(
        uuid = "8A9E9ED139C91C240139C91C24960004",
        id = "flr.forward.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class RecoveryForwardStartedEvent extends AbstractEvent {
    private String sessionUuid;
    private String operationUuid;
    private SessionRequestDto sessionRequest;
    private ForwardRequestDto forwardRequest;
    private AbstractRequest.INITIATOR initiator;

    // No status is passed, so there is no switch here and the started keys carry no result suffix.
    public RecoveryForwardStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
                                       ForwardRequestDto forwardRequest, AbstractRequest.INITIATOR initiator,
                                       String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.forwardRequest = forwardRequest;
        this.initiator = initiator;
        // The capitalized recovery type name, e.g. "file" to "File", is the title argument and the
        // first description argument, with backupObjectName as the second.
        setL7Title("services.flr.forward.started.title", StringUtils.capitalize(recoveryTypeName));
        setL7Description("services.flr.forward.started.text", StringUtils.capitalize(recoveryTypeName),
                backupObjectName);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    // Setters change only the stored fields; the title and description keep what the constructor
    // built, so later changes are not reflected in them.
    public RecoveryForwardStartedEvent setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public RecoveryForwardStartedEvent setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public RecoveryForwardStartedEvent setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public ForwardRequestDto getForwardRequest() {
        return forwardRequest;
    }

    public RecoveryForwardStartedEvent setForwardRequest(ForwardRequestDto forwardRequest) {
        this.forwardRequest = forwardRequest;
        return this;
    }

    // The initiator has a getter but no setter, so it keeps the value passed to the constructor.
    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
