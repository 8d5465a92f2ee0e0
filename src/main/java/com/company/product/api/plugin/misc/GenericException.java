/*
 * Checked exception of the plugin API, with the usual four constructors of Exception, each passing
 * its arguments straight to the matching superclass constructor.
 */
package com.company.product.api.plugin.misc;

/**
 * Checked exception thrown by plugin services; the host wraps or reports it.
 */
public class GenericException extends Exception {

    public GenericException() {
    }

    public GenericException(String message) {
        super(message);
    }

    public GenericException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericException(Throwable cause) {
        super(cause);
    }
}
