/*
 * Checked exception for the transporter discovery package; its four constructors pass message and
 * cause straight to Exception.
 */
package com.company.product.services.transporter.discovery;

public class TransporterDiscoveryServiceException extends Exception {

    public TransporterDiscoveryServiceException() {
    }

    public TransporterDiscoveryServiceException(String message) {
        super(message);
    }

    public TransporterDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
