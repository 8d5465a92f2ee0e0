/*
 * Signals an action or method name missing from the remoting registry, carrying a message built by
 * the code that throws it.
 */
package com.company.product.direct.server.rpc;

import com.company.product.services.core.service.GenericServiceException;

public class RemotingSupportServiceException extends GenericServiceException {

    public RemotingSupportServiceException(String message) {
        super(message);
    }
}
