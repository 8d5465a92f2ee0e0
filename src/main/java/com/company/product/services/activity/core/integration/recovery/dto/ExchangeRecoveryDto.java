/*
 * Bundles an agent session request and an Exchange recovery request with the inherited session
 * request and original activity id. Each setter returns this, so a request can be built in one
 * chained expression.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;

public class ExchangeRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private ExchangeRecoveryRequestDto exchangeRecoveryRequestDto;

    /**
     * This covariant override lets a chain that starts with setSessionRequest still return
     * ExchangeRecoveryDto, so the Exchange-specific setters can follow. It assigns the protected
     * base field directly instead of calling super.
     */
    @Override
    public ExchangeRecoveryDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public ExchangeRecoveryDto setAgentSessionRequestDto(final AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    public ExchangeRecoveryRequestDto getExchangeRecoveryRequestDto() {
        return exchangeRecoveryRequestDto;
    }

    public ExchangeRecoveryDto setExchangeRecoveryRequestDto(final ExchangeRecoveryRequestDto exchangeRecoveryRequestDto) {
        this.exchangeRecoveryRequestDto = exchangeRecoveryRequestDto;
        return this;
    }

}
