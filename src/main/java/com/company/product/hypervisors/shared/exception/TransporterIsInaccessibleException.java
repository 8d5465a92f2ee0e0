/*
 * Checked exception carrying the TransporterHost found to be inaccessible, returned by
 * getTransporterHost. No message or cause is set, so catchers must rely on the host itself.
 */
package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Exception raised when transporter is inaccessible and can't be used.
 *
 */
public class TransporterIsInaccessibleException extends Exception {
    private TransporterHost transporterHost;

    public TransporterIsInaccessibleException(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
}
