/*
 * The failure from QuiescingService.freeze, built either from a message or by wrapping an
 * underlying cause.
 */
package com.company.product.api.plugin.factory.services.vss;

import com.company.product.api.plugin.misc.GenericException;

public class QuiescingServiceException extends GenericException {

    public QuiescingServiceException(String message) {
        super(message);
    }

    public QuiescingServiceException(Throwable cause) {
        super(cause);
    }
}
