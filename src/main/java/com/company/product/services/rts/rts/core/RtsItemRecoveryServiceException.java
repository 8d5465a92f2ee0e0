/*
 * Checked exception for item-recovery failures that can carry an optional agent REASON code. When
 * it wraps another exception of the same type, the cause's code is carried up so it survives the
 * rewrapping.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.services.agent.AgentServiceConstants.REASON;

public class RtsItemRecoveryServiceException extends Exception {
    /**
     * Stays null unless it is set by the message-and-code constructor or copied from a wrapped
     * cause.
     */
    private REASON code = null;

    public RtsItemRecoveryServiceException() {
    }

    public RtsItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RtsItemRecoveryServiceException(String message) {
        super(message);
    }

    public RtsItemRecoveryServiceException(String message, REASON code) {
        super(message);
        this.code = code;
    }

    /**
     * Only a cause of this same type with a non-null code passes its code on; any other cause
     * leaves the code null.
     */
    public RtsItemRecoveryServiceException(Throwable cause) {
        super(cause);
        final REASON code = cause instanceof RtsItemRecoveryServiceException ?
                ((RtsItemRecoveryServiceException) cause).getCode() : null;

        if (code != null) {
            this.code = code;
        }
    }

    public REASON getCode() {
        return code;
    }
}
