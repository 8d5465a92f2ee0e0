/*
 * Result of a remote tenant's connection to the MSP. The RESULT enum lists every outcome, and
 * isOK() turns three of them into success. The listening port keeps its -1 default until a caller
 * sets it.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer of the MSP to a remote tenant that connects: the result, a reason when it failed, and the MSP certificate and listening port when they were asked for.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AbstractConnectionResponse {
    public enum RESULT {
        /**
         * CONNECTION_TIMEOUT and CONNECTION_TIME_OUT are separate constants, so a check for one
         * does not match the other.
         */
        OK, SUCCESS_AUTHORIZATION, SUCCESS_GET_CERTIFICATE, CERTIFICATE_NOT_FOUND, INVALID_CREDENTIAL, CREDENTIAL_NOT_EXIST, TENANT_DISABLED, TENANT_USED, TENANT_DELETED, INCOMPATIBLE, CONNECTION_TIMEOUT, CONNECTION_TIME_OUT, CONNECTION_REFUSED, OTHERS
    }

    /**
     * Only OK, SUCCESS_AUTHORIZATION and SUCCESS_GET_CERTIFICATE count as success.
     * CERTIFICATE_NOT_FOUND, for example, gives false, and so does a null result.
     */
    public boolean isOK() {
        return result == RESULT.OK || result == RESULT.SUCCESS_AUTHORIZATION || result == RESULT.SUCCESS_GET_CERTIFICATE;
    }

    /**
     * Written by hand with the name Lombok would generate for this boolean, so Lombok generates no
     * getter of its own.
     */
    public boolean isGetCertificateOK() {
        return getCertificateOK;
    }

    private RESULT result;
    private String reason;
    private String certificate;
    /**
     * -1 marks the port as not set, so it cannot be mistaken for a real one.
     */
    private int listeningPort = -1;
    private boolean getCertificateOK;
}
