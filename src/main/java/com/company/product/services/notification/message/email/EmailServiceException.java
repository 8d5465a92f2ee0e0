package com.company.product.services.notification.message.email;

import com.company.product.services.core.service.GenericServiceException;

public class EmailServiceException extends GenericServiceException {

    public EmailServiceException() {
    }

    public EmailServiceException(String message) {
        super(message);
    }

    public EmailServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmailServiceException(Throwable cause) {
        super(cause);
    }
}
