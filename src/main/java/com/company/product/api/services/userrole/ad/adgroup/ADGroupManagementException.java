/*
 * A checked exception for Active Directory group calls; its four constructors mirror those of
 * Exception, taking a message, a cause, both or neither.
 */
package com.company.product.api.services.userrole.ad.adgroup;

/**
 * Thrown by the remote API of Active Directory groups.
 */
@SuppressWarnings("serial")
public class ADGroupManagementException extends Exception {
    public ADGroupManagementException() {
    }

    public ADGroupManagementException(String message) {
        super(message);
    }

    public ADGroupManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ADGroupManagementException(Throwable cause) {
        super(cause);
    }
}
