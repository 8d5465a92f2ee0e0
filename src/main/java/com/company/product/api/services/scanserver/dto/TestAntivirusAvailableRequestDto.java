/*
 * Names the scan server to probe by both id and name, and carries the CreateAgentRequest used to
 * reach it, with requestUuid pairing it to TestAntivirusAvailableResponseDto.
 */
package com.company.product.api.services.scanserver.dto;

import com.company.product.api.services.recovery.call.CreateAgentRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks whether a supported antivirus runs on a scan server; requestUuid comes back in the answer.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TestAntivirusAvailableRequestDto {
    private Long scanServerId;
    private String scanServerName;
    private CreateAgentRequest createAgentRequest;
    private String requestUuid;
}
