/*
 * Holds the agent session request and the SQL recovery request for a database recovery, alongside
 * the inherited session request and original activity id. Every setter returns this, so an
 * instance can be assembled in one chained expression.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;

public class SqlRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private SqlRecoveryRequestDto sqlRecoveryRequestDto;

    /**
     * This covariant override keeps the chain typed as SqlRecoveryDto, so the SQL-specific setters
     * can follow without a cast. It writes the protected base field directly.
     */
    @Override
    public SqlRecoveryDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public SqlRecoveryRequestDto getSqlRecoveryRequestDto() {
        return sqlRecoveryRequestDto;
    }

    public SqlRecoveryDto setSqlRecoveryRequestDto(final SqlRecoveryRequestDto sqlRecoveryRequestDto) {
        this.sqlRecoveryRequestDto = sqlRecoveryRequestDto;
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public SqlRecoveryDto setAgentSessionRequestDto(final AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    @Override
    public String toString() {
        // Lists only the agent session request and SQL recovery request, each after a line break.
        // The inherited session request and original recovery activity id are left out.
        return "SqlRecoveryDto{" +
                "\nagentSessionRequestDto=" + agentSessionRequestDto +
                ",\n sqlRecoveryRequestDto=" + sqlRecoveryRequestDto +
                '}';
    }
}
