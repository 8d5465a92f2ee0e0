/*
 * Event recorded when a file download operation starts, keeping the session and operation UUIDs,
 * the host name and the session and download request DTOs. Its title and description are built
 * once in the constructor from the recovery type and backup object name, which are not kept as
 * fields. Fluent setters return the event itself for chaining.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import org.apache.commons.lang3.StringUtils;

/**
 *  Event fires when file(file set) recovery download operation started.
 */
@EventObject(
        uuid = "8A9E9ED139C91C240139C91C24960002",
        id = "flr.download.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class RecoveryDownloadStartedEvent extends AbstractEvent {
    private String sessionUuid;
    private String operationUuid;
    private String hostname;
    private SessionRequestDto sessionRequest;
    private DownloadRequestDto downloadRequest;

    // No status is passed, so unlike the completed events there is no switch and the started keys
    // carry no result suffix.
    public RecoveryDownloadStartedEvent(String sessionUuid, String operationUuid, String hostname, SessionRequestDto sessionRequest,
                                        DownloadRequestDto downloadRequest, String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.hostname = hostname;
        this.downloadRequest = downloadRequest;
        // The capitalized recovery type name, e.g. "file" to "File", is the title argument and the
        // first description argument, with backupObjectName as the second.
        setL7Title("services.flr.download.started.title", StringUtils.capitalize(recoveryTypeName));
        setL7Description("services.flr.download.started.text", StringUtils.capitalize(recoveryTypeName),
                backupObjectName);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    // Setters change only the stored fields; the title and description keep what the constructor
    // built, so changing the session or operation here does not update them.
    public RecoveryDownloadStartedEvent setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public RecoveryDownloadStartedEvent setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public RecoveryDownloadStartedEvent setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public RecoveryDownloadStartedEvent setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public DownloadRequestDto getDownloadRequest() {
        return downloadRequest;
    }

    public RecoveryDownloadStartedEvent setDownloadRequest(DownloadRequestDto downloadRequest) {
        this.downloadRequest = downloadRequest;
        return this;
    }
}
