/*
 * A message-only TapeGenericServiceException subtype that adds no state or behavior beyond its
 * single constructor.
 */
package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.tape.core.exception.TapeGenericServiceException;

public class TapeCartridgeDiffIdentifierException extends TapeGenericServiceException {

    public TapeCartridgeDiffIdentifierException(String message) {
        super(message);
    }

}
