/*
 * Carries the two payloads for a disk-mount recovery, an agent session request and a disk mount
 * request, on top of the inherited session request and original activity id. Its setters return
 * this for chaining. This class does not override setSessionRequest, so that call returns
 * RecoveryDto. Chain the disk-specific setters before it, or cast afterwards.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;

public class DiskMountRecoveryDto extends RecoveryDto {
    private AgentSessionRequestDto agentSessionRequestDto;
    private DiskMountRequestDto diskMountRequestDto;

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public DiskMountRecoveryDto setAgentSessionRequestDto(final AgentSessionRequestDto agentSessionRequestDto) {
        this.agentSessionRequestDto = agentSessionRequestDto;
        return this;
    }

    public DiskMountRequestDto getDiskMountRequestDto() {
        return diskMountRequestDto;
    }

    public DiskMountRecoveryDto setDiskMountRequestDto(final DiskMountRequestDto diskMountRequestDto) {
        this.diskMountRequestDto = diskMountRequestDto;
        return this;
    }
}
