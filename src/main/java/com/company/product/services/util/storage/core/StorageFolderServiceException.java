/*
 * Signals storage folder failures: a name registered twice, a name that was never registered, or a
 * folder that cannot be created, read or written. Each constructor passes its arguments unchanged
 * to the parent exception.
 */
package com.company.product.services.util.storage.core;

import com.company.product.services.core.service.GenericServiceException;

public class StorageFolderServiceException extends GenericServiceException {

    public StorageFolderServiceException() {
        super();
    }

    public StorageFolderServiceException(String message) {
        super(message);
    }

    public StorageFolderServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageFolderServiceException(Throwable cause) {
        super(cause);
    }

}
