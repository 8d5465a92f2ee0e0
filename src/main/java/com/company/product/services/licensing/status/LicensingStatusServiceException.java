/*
 * Signals failures of the licensing status service. It extends GenericServiceException, and its
 * four constructors forward message and cause to that superclass unchanged.
 */
package com.company.product.services.licensing.status;

import com.company.product.services.core.service.GenericServiceException;

public class LicensingStatusServiceException extends GenericServiceException {

    public LicensingStatusServiceException(){
        super();
    }

    public LicensingStatusServiceException(String message){
        super(message);
    }

    public LicensingStatusServiceException(String message, Throwable cause){
        super(message, cause);
    }

    public LicensingStatusServiceException(Throwable cause){
        super(cause);
    }
}
