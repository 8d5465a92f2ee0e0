/*
 * Describes an SQL recovery that has begun, carrying an agent session identifier and a virtual
 * mount session identifier, the operation identifier, the generic and agent session requests, the
 * SQL recovery request and the backup object name. Unlike the NAS and Office 365 start events, it
 * keeps the backup object name as a protected field with its own getter and setter. The
 * constructor stores all seven values and builds the title and description once, so later setter
 * calls change only the stored values and not the text.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;

@EventObject(
    uuid = "2C9094285B8B2F70015B8B2F70E40000",
    id = "rts.sql.recovery.started",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }
)
public class SqlRecoveryStartedEvent extends AbstractEvent
{
    // Two separate session identifiers are held: the agent one pairs with agentSessionRequestDto,
    // and the other carries the virtual mount session identifier passed to the constructor.
    private String agentSessionUuid;
    private String virtualMountSessionUuid;
    private String operationUuid;
    private SessionRequestDto sessionRequest;
    private AgentSessionRequestDto agentSessionRequestDto;
    private SqlRecoveryRequestDto sqlRecovery;
    // Protected, so subclasses can read it directly. setBackupObjectName changes only this field,
    // while the description built in the constructor keeps the original name.
    protected String backupObjectName;

    public SqlRecoveryStartedEvent(
        String _agentSessionUuid,
        String _virtualMountSessionUuid,
        String _operationUuid,
        SessionRequestDto _sessionRequest,
        AgentSessionRequestDto _agentSessionRequestDto,
        SqlRecoveryRequestDto _sqlRecovery,
        String _backupObjectName
    ) {
        agentSessionUuid = _agentSessionUuid;
        virtualMountSessionUuid = _virtualMountSessionUuid;
        operationUuid = _operationUuid;
        sessionRequest = _sessionRequest;
        agentSessionRequestDto = _agentSessionRequestDto;
        sqlRecovery = _sqlRecovery;
        backupObjectName = _backupObjectName;

        setL7Title("activity.recovery.sql.started.title");
        setL7Description("activity.recovery.sql.started.text", _backupObjectName);
    }

    public String getAgentSessionUuid() {
        return agentSessionUuid;
    }

    public void setAgentSessionUuid(String _agentSessionUuid) {
        agentSessionUuid = _agentSessionUuid;
    }

    public String getVirtualMountSessionUuid() {
        return virtualMountSessionUuid;
    }

    public void setVirtualMountSessionUuid(String _virtualMountSessionUuid) {
        virtualMountSessionUuid = _virtualMountSessionUuid;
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

    public SqlRecoveryRequestDto getSqlRecovery() {
        return sqlRecovery;
    }

    public void setSqlRecovery(SqlRecoveryRequestDto _sqlRecovery) {
        sqlRecovery = _sqlRecovery;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public void setAgentSessionRequestDto(AgentSessionRequestDto _agentSessionRequestDto) {
        agentSessionRequestDto = _agentSessionRequestDto;
    }

    public String getBackupObjectName() {
        return backupObjectName;
    }

    public void setBackupObjectName(String _backupObjectName) {
        backupObjectName = _backupObjectName;
    }
}
