/*
 * Exception that wraps an underlying cause and carries the Drive it concerns, so a catcher can
 * read the drive back through getDrive.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.tape.device.core.model.Drive;

public class TapeDriveRequireCleaningException extends GenericServiceException {

    private final Drive drive;

    public TapeDriveRequireCleaningException(Throwable e, Drive drive){
        super(e);
        this.drive = drive;
    }

    public Drive getDrive() {
        return drive;
    }
}
