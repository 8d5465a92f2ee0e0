/*
 * Bundles an agent session request and an Active Directory recovery request with the inherited
 * session request and original activity id. Every setter returns this for chaining.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

public class MsAdRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private MsAdRecoveryRequestDto msadRecoveryRequestDto;

    /**
     * Narrowing the return type to MsAdRecoveryDto means a chain that begins here can go on to
     * setMsAdRecoveryRequestDto and setAgentSessionRequestDto without a cast.
     */
    @Override
    public MsAdRecoveryDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public MsAdRecoveryRequestDto getMsAdRecoveryRequestDto() {
        return msadRecoveryRequestDto;
    }

    /**
     * The value is stored in msadRecoveryRequestDto, the lowercase field name that toString uses
     * as its label, while the accessors spell it MsAd.
     */
    public MsAdRecoveryDto setMsAdRecoveryRequestDto(final MsAdRecoveryRequestDto recoveryRequestDto) {
        this.msadRecoveryRequestDto = recoveryRequestDto;
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public MsAdRecoveryDto setAgentSessionRequestDto(final AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    /**
     * Only the two MsAd-specific payloads are printed, each after a line break. The inherited
     * session request and original recovery activity id do not appear.
     */
    @Override
    public String toString() {
        return "MsAdRecoveryDto{" +
                "\nagentSessionRequestDto=" + agentSessionRequestDto +
                ",\n msadRecoveryRequestDto=" + msadRecoveryRequestDto +
                '}';
    }
}
