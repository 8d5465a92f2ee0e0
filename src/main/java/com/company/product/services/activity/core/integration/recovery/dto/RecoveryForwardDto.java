/*
 * Adds a forward request to the base session request and original activity id. There is no
 * toString override, so printing an instance shows only the two base fields under the RecoveryDto
 * label.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

public class RecoveryForwardDto extends RecoveryDto {
    private ForwardRequestDto forwardRequest;

    /**
     * Returns RecoveryForwardDto so that setForwardRequest can be chained right after this call.
     */
    @Override
    public RecoveryForwardDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public ForwardRequestDto getForwardRequest() {
        return forwardRequest;
    }

    public RecoveryForwardDto setForwardRequest(final ForwardRequestDto forwardRequest) {
        this.forwardRequest = forwardRequest;
        return this;
    }
}
