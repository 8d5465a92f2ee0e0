/*
 * Checked exception the Active Directory recovery service throws when an agent step fails; its
 * four constructors mirror those of Exception, so a cause can be wrapped with or without a
 * message.
 */
package com.company.product.services.rts.msad.core;

/**
 * Failure of an Active Directory step run through the agent: mounting, listing, unmounting or
 * recovering.
 */
@SuppressWarnings("serial")
public class MsAdRecoveryServiceException extends Exception {

    public MsAdRecoveryServiceException() {
        super();
    }

    public MsAdRecoveryServiceException(String message) {
        super(message);
    }

    public MsAdRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MsAdRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
