/*
 * Carries re-IP failures as a GenericServiceException; the four constructors pass message and
 * cause on to the parent unchanged.
 */
package com.company.product.services.job.run.processing.service.reip;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the re-IP of a recovered VM; the message is shown to the user.
 */
public class VmReipServiceException extends GenericServiceException {
    /**
     * Has no message and no cause; whatever the parent sets by default applies.
     */
    public VmReipServiceException() {
    }

    public VmReipServiceException(String message) {
        super(message);
    }

    public VmReipServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmReipServiceException(Throwable cause) {
        super(cause);
    }
}
