package com.company.product.services.plugin.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for plugin creation and the calls made through plugins.
 */
public class PluginServiceException extends GenericServiceException {

    public PluginServiceException(String message) {
        super(message);
    }

    public PluginServiceException(Throwable cause) {
        super(cause);
    }
}
