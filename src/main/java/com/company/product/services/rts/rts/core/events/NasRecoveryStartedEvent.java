/*
 * Carries the data of a NAS recovery that has begun: the session and operation identifiers, the
 * session request and the NAS recovery request. The constructor fills these four fields and builds
 * a localized title and description once, from message keys. The getters and setters then read or
 * replace the fields. The backup object name is passed only into the description and is not kept
 * on the event.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * The annotation gives the event its uuid, its id and the three severities it may be raised with,
 * and marks it non-transient.
 */
@EventObject(
    uuid = "8A9E9ED760BBF2D00160BBF47BC80004",
    id = "rts.nas.recovery.started",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }

)
public class NasRecoveryStartedEvent extends AbstractEvent
{
    private String sessionUuid;
    private String operationUuid;
    private SessionRequestDto sessionRequest;
    private NasRecoveryRequest nasRecoveryRequest;

    public NasRecoveryStartedEvent(String _sessionUuid, String _operationUuid, SessionRequestDto _sessionRequest,
        NasRecoveryRequest _nasRecoveryRequest,
        String _backupObjectName
    ) {
        sessionUuid = _sessionUuid;
        operationUuid = _operationUuid;
        sessionRequest = _sessionRequest;
        nasRecoveryRequest = _nasRecoveryRequest;

        // The title key takes no arguments and the description key takes the backup object name as
        // its one argument, so replacing a field later through a setter does not change the text
        // already set.
        setL7Title("activity.recovery.nas.started.title");
        setL7Description("activity.recovery.nas.started.text", _backupObjectName);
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

    public NasRecoveryRequest getNasRecoveryRequest() {
        return nasRecoveryRequest;
    }

    public void setNasRecoveryRequest(NasRecoveryRequest _nasRecoveryRequest) {
        nasRecoveryRequest = _nasRecoveryRequest;
    }
}
