/*
 * Asks the host's transporter integration to refresh its stored information and wraps any failure,
 * errors included, in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Component;

@Component
public class RefreshTransporterInfoOperation extends AbstractTransporterOperation {

    public void run(TransporterHost th) throws TransporterServiceException {
        
        try {
            getIntegration(th).refreshTransporterInfo(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
