/*
 * Event recording the start of an Active Directory recovery, declared non-transient with info,
 * warning or error severity. It bundles the agent session id, the virtual mount session id, the
 * operation id, the session request, the agent session request, the MsAdRecoveryRequestDto
 * describing what to recover, and the backup object name. The constructor stores each argument
 * unchanged, then sets a fixed title key and a description key that takes backupObjectName as its
 * only argument. There are no setters, so outside code can change only the protected name after
 * construction, and only from a subclass or this package.
 */
package com.company.product.services.rts.msad.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

@EventObject(
		uuid = "2C9094285B8B2F70015B8B2F70E40052",
		id = "rts.msad.recovery.started",
		isTransient = false,
		supportedSeverities =
				{
					PlatformEventConstants.SEVERITY.INFO,
					PlatformEventConstants.SEVERITY.WARNING,
					PlatformEventConstants.SEVERITY.ERROR
				}
	)
public class MsAdRecoveryStartedEvent extends AbstractEvent {

	private String agentSessionUuid;
	private String virtualMountSessionUuid;
	private String operationUuid;
	private SessionRequestDto sessionRequest;
    private AgentSessionRequestDto agentSessionRequestDto;
    private MsAdRecoveryRequestDto msadRecovery;
    // Unlike the other fields, this one is protected, so subclasses and this package can reassign
    // it. The description set in the constructor already holds the original string, so such a
    // change does not alter it.
    protected String backupObjectName;

	public MsAdRecoveryStartedEvent(
			String agentSessionUuid,
			String virtualMountSessionUuid,
			String operationUuid,
			SessionRequestDto sessionRequest,
			AgentSessionRequestDto agentSessionRequestDto,
			MsAdRecoveryRequestDto msadRecovery,
			String backupObjectName) {
		super();
		this.agentSessionUuid = agentSessionUuid;
		this.virtualMountSessionUuid = virtualMountSessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.agentSessionRequestDto = agentSessionRequestDto;
		this.msadRecovery = msadRecovery;
		this.backupObjectName = backupObjectName;

		setL7Title("activity.recovery.msad.started.title");
		setL7Description("activity.recovery.msad.started.text", backupObjectName);
	}

	public String getAgentSessionUuid() {
		return agentSessionUuid;
	}

	public String getVirtualMountSessionUuid() {
		return virtualMountSessionUuid;
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public SessionRequestDto getSessionRequest() {
		return sessionRequest;
	}

	public AgentSessionRequestDto getAgentSessionRequestDto() {
		return agentSessionRequestDto;
	}

	public MsAdRecoveryRequestDto getMsadRecovery() {
		return msadRecovery;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
