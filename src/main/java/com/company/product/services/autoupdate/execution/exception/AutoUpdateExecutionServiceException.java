/*
 * Wraps failures raised by the auto-update execution service, passing the message and cause
 * unchanged to GenericServiceException through four constructors that mirror the usual exception
 * forms.
 */
package com.company.product.services.autoupdate.execution.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AutoUpdateExecutionServiceException extends GenericServiceException {

    public AutoUpdateExecutionServiceException() {
        super();
    }

    public AutoUpdateExecutionServiceException(String message) {
        super(message);
    }

    public AutoUpdateExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutoUpdateExecutionServiceException(Throwable cause) {
        super(cause);
    }

}
