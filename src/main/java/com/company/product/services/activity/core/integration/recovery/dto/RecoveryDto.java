/*
 * Base for every recovery DTO in this package. It holds the session request and the id of an
 * original recovery activity. Its setters return this for chaining, and several subclasses
 * override setSessionRequest with a narrower return type for the same purpose.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;

public class RecoveryDto {

    /**
     * Protected so that subclass overrides of setSessionRequest can assign it directly.
     */
    protected SessionRequestDto sessionRequest;
    /**
     * A boxed Long, so it stays null until setOriginalRecoveryActivityId is called.
     */
    protected Long originalRecoveryActivityId;

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public RecoveryDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public Long getOriginalRecoveryActivityId() {
        return originalRecoveryActivityId;
    }

    public RecoveryDto setOriginalRecoveryActivityId(final Long originalRecoveryActivityId) {
        this.originalRecoveryActivityId = originalRecoveryActivityId;
        return this;
    }

    @Override
    public String toString() {
        return "RecoveryDto{" +
                "\nsessionRequest=" + sessionRequest +
                "originalRecoveryActivityId=" + originalRecoveryActivityId +
                '}';
    }
}
