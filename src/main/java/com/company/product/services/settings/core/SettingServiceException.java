/*
 * Exception raised by the settings read and write methods; each of its four constructors passes
 * its message and cause straight to GenericServiceException.
 */
package com.company.product.services.settings.core;

import com.company.product.services.core.service.GenericServiceException;

public class SettingServiceException extends GenericServiceException {

    public SettingServiceException() {
    }

    public SettingServiceException(String message) {
        super(message);
    }

    public SettingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SettingServiceException(Throwable cause) {
        super(cause);
    }

}
