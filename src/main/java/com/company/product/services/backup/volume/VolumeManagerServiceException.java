/*
 * Exception type for volume-management failures. Its four constructors pass the message and cause
 * straight to GenericServiceException, so callers can catch either this type or its parent.
 */
package com.company.product.services.backup.volume;

import com.company.product.services.core.service.GenericServiceException;

public class VolumeManagerServiceException extends GenericServiceException {

    public VolumeManagerServiceException() {
        super();
    }

    public VolumeManagerServiceException(String message) {
        super(message);
    }

    public VolumeManagerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolumeManagerServiceException(Throwable cause) {
        super(cause);
    }

}
