/*
 * Checked exception carrying the TransporterHost that could not be used, for callers to read back
 * through getTransporterHost. The constructor stores only the host, so getMessage and getCause
 * return null.
 */
package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Exception raised when transporter cannot be used.
 *
 */
public class TransporterCannotBeUsedException extends Exception {

    private TransporterHost transporterHost;

    public TransporterCannotBeUsedException(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
}
