/*
 * Answers an antivirus check with a success flag read through isSuccess, a reason, the agent
 * session and the requestUuid of the request.
 */
package com.company.product.api.services.scanserver.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TestAntivirusAvailableResponseDto {
    private boolean success;
    private String reason;
    private String agentSessionUuid;
    private String requestUuid;
}
