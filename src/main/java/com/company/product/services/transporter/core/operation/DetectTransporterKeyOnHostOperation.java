/*
 * Picks the TransporterServiceIntegration registered for the request's type and hands the whole
 * request to it. Any failure is wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;

import org.springframework.stereotype.Component;

/**
 * Reads the key of a transporter installed on a host that is not registered yet, through the
 * integration of the transporter type the request names.
 */
@Component
public class DetectTransporterKeyOnHostOperation extends AbstractTransporterOperation {

    public DetectTransporterKeyOnHostResponse run(DetectTransporterKeyOnHostRequest request) throws TransporterServiceException {
        try {
            // The integration is chosen only by request.getType(), not by any stored host.
            // Whatever this lookup or the detection call throws is wrapped by the catch below.
            TransporterServiceIntegration integration = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).get(request.getType());
            return integration.detectTransporterKeyOnHost(request);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
