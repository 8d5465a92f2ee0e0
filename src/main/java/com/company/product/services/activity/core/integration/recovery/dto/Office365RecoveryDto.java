/*
 * Wraps an Office 365 recovery request together with the inherited session request, using
 * chainable setters that return this class's own type.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

public class Office365RecoveryDto extends RecoveryDto {

    private Office365RecoveryRequest office365RecoveryRequest;

    /**
     * The override exists only to narrow the return type, so setOffice365RecoveryRequest can
     * follow it in a chain.
     */
    @Override
    public Office365RecoveryDto setSessionRequest(final SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
        return this;
    }

    public Office365RecoveryRequest getOffice365RecoveryRequest() {
        return office365RecoveryRequest;
    }

    public Office365RecoveryDto setOffice365RecoveryRequest(final Office365RecoveryRequest office365RecoveryRequest) {
        this.office365RecoveryRequest = office365RecoveryRequest;
        return this;
    }

    @Override
    public String toString() {
        // getClass().getSimpleName() prints the runtime class name, so a subclass of this DTO
        // reports its own name without overriding toString.
        return getClass().getSimpleName() + "{" +
                "sessionRequest=" + sessionRequest +
                ",\n office365RecoveryRequest=" + office365RecoveryRequest +
                '}';
    }
}
