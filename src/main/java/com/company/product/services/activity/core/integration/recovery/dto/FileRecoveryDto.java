/*
 * Holds the agent session request and the file recovery request for a file-level recovery, next to
 * the inherited session request and original activity id. Its setters all return this for
 * chaining.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;

public class FileRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private FileRecoveryRequestDto fileRecoveryRequestDto;

    /**
     * The covariant return type keeps the chain typed as FileRecoveryDto, so the file-specific
     * setters can be called right after this one.
     */
    @Override
    public FileRecoveryDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public FileRecoveryRequestDto getFileRecoveryRequestDto() {
        return fileRecoveryRequestDto;
    }

    public FileRecoveryDto setFileRecoveryRequestDto(final FileRecoveryRequestDto fileRecoveryRequestDto) {
        this.fileRecoveryRequestDto = fileRecoveryRequestDto;
        return this;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public FileRecoveryDto setAgentSessionRequestDto(final AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    @Override
    public String toString() {
        return "FileRecoveryDto{" +
                "\nagentSessionRequestDto=" + agentSessionRequestDto +
                ",\n fileRecoveryRequestDto=" + fileRecoveryRequestDto +
                '}';
    }
}
