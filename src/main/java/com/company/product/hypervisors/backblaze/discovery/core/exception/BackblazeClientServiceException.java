/*
 * Checked exception carrying just a message, with no cause and no extra fields.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

public class BackblazeClientServiceException extends Exception {

    public BackblazeClientServiceException(String msg) {
        super(msg);
    }
}
