/*
 * Extends GenericServiceException rather than Exception, so handlers for that service exception
 * type also receive it. Its four constructors pass message and cause straight to the superclass.
 */
package com.company.product.services.licensing.license.exceptions;

import com.company.product.services.core.service.GenericServiceException;

public class LicenseServiceException extends GenericServiceException {
    public LicenseServiceException(){
        super();
    }

    public LicenseServiceException(String message){
        super(message);
    }

    public LicenseServiceException(String message, Throwable cause){
        super(message, cause);
    }

    public LicenseServiceException(Throwable cause){
        super(cause);
    }
}
