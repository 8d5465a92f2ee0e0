/*
 * Pairs a NAS recovery request from the public API layer with the inherited session request and
 * original activity id.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.call.NasRecoveryRequest;

public class NasRecoveryDto extends RecoveryDto {

    private NasRecoveryRequest nasRecoveryRequest;

    public NasRecoveryRequest getNasRecoveryRequest() {
        return nasRecoveryRequest;
    }

    /**
     * Returns this for chaining. This class has no covariant setSessionRequest, so call it after
     * this setter when building in one expression.
     */
    public NasRecoveryDto setNasRecoveryRequest(final NasRecoveryRequest nasRecoveryRequest) {
        this.nasRecoveryRequest = nasRecoveryRequest;
        return this;
    }

    @Override
    public String toString() {
        // The session request is read through the getter and labelled sessionRequestDto in the
        // output.
        return "NasRecoveryDto{" +
                "\nsessionRequestDto=" + getSessionRequest() +
                ",\n nasRecoveryRequest=" + nasRecoveryRequest +
                '}';
    }
}
