/*
 * Carries the outcome of a ping made with a key as a single RESULT value: OK on success, or
 * another value naming a certificate, connection or password failure.
 */
package com.company.product.services.transporter.core.operation;

public class PingWithKeyResponse {

    public enum RESULT {
        OK,
        CERTIFICATE_EXPIRED,
        OTHER,
        CONNECTION_NOT_SECURE,
        CONNECTION_REFUSED,
        HOST_UNREACHABLE,
        CERTIFICATE_NOT_YET_VALID,
        CERTIFICATE_FORGED,
        CERTIFICATE_CHAIN_FORGED, 
        INCORRECT_PASSWORD, 
        CA_CERTIFICATE_ABSENT
    }

    private RESULT result;

    public PingWithKeyResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return this.result;
    }

}
