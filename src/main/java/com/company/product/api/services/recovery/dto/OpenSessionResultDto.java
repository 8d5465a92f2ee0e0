/*
 * Pairs a session uuid with an operation id. It can be built empty and filled through chained
 * setters, or set in a single constructor call.
 */
package com.company.product.api.services.recovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The new session and the operation that opens it; the operation's status tells when it is open.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OpenSessionResultDto {
    private String sessionUuid;
    private String operationId;

    public OpenSessionResultDto() {
    }

    public OpenSessionResultDto(String sessionUuid, String operationId) {
        this.sessionUuid = sessionUuid;
        this.operationId = operationId;
    }
}
