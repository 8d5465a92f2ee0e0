/*
 * Describes an Office 365 recovery that has begun, holding the session and operation identifiers,
 * the generic and agent session requests and the Office 365 recovery request. The constructor
 * stores these five values and builds the localized title and description once. Each field then
 * has a getter and setter that read or replace it without touching the text. The backup object
 * name is used only as the description argument and is not kept on the event.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

/**
 * Marked non-transient and allowed the info, warning and error severities, like the other recovery
 * start and complete events here.
 */
@EventObject(
    uuid = "8A9E9ED760BBF2D00160BBF47BC80004",
    id = "rts.office365.recovery.started",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }
)
public class Office365RecoveryStartedEvent extends AbstractEvent
{
    private String sessionUuid;
    private String operationUuid;
    private SessionRequestDto sessionRequest;
    // Agent-side session request, held apart from the generic session request in sessionRequest.
    private AgentSessionRequestDto agentSessionRequestDto;
    private Office365RecoveryRequest office365RecoveryRequest;

    public Office365RecoveryStartedEvent(String _sessionUuid, String _operationUuid,
            SessionRequestDto _sessionRequest,
            AgentSessionRequestDto _agentSessionRequestDto,
            Office365RecoveryRequest _office365RecoveryRequest,
            String _backupObjectName
    ) {
        sessionUuid = _sessionUuid;
        operationUuid = _operationUuid;
        sessionRequest = _sessionRequest;
        agentSessionRequestDto = _agentSessionRequestDto;
        office365RecoveryRequest = _office365RecoveryRequest;

        // Because the text is set in the constructor, a later setter call, such as replacing the
        // recovery request, leaves the title and description as first built.
        setL7Title("activity.recovery.office365.started.title");
        setL7Description("activity.recovery.office365.started.text", _backupObjectName);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public void setSessionUuid(String _sessionUuid) {
        sessionUuid = _sessionUuid;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(String _operationUuid) {
        operationUuid = _operationUuid;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public void setSessionRequest(SessionRequestDto _sessionRequest) {
        sessionRequest = _sessionRequest;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public void setAgentSessionRequestDto(AgentSessionRequestDto _agentSessionRequestDto) {
        agentSessionRequestDto = _agentSessionRequestDto;
    }

    public Office365RecoveryRequest getOffice365RecoveryRequest() {
        return office365RecoveryRequest;
    }

    public void setOffice365RecoveryRequest(Office365RecoveryRequest _office365RecoveryRequest) {
        office365RecoveryRequest = _office365RecoveryRequest;
    }
}
