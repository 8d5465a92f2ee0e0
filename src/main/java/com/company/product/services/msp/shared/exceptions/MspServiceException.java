/*
 * Wrapper that MspService and MspUtils throw around any failure they catch; every constructor
 * forwards its message and cause unchanged to GenericServiceException.
 */
package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

public class MspServiceException extends GenericServiceException {

    public MspServiceException() {
        super();
    }

    public MspServiceException(String message) {
        super(message);
    }

    public MspServiceException(String message, Throwable t) {
        super(message, t);
    }

    public MspServiceException(Throwable e) {
        super(e);
    }

}
