/*
 * Delegates to the integration of the transporter's type, optionally through a proxy transporter.
 * The stored key is updated through transporterHostService only when the integration reports a
 * new, non-empty key. The integration's response is returned unchanged in every case, including
 * when it is null.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the pre-shared key of a transporter from its host, writing one there when it has none, and
 * stores it when it differs from the stored one.
 */
@Component
public class DetectOrInjectKeyOperation extends AbstractTransporterOperation {

    public DetectOrInjectKeyResponse run(TransporterHost th, @N TransporterHost proxyTransporterHost) throws TransporterServiceException {
        try {
            DetectOrInjectKeyResponse response = getIntegration(th).detectOrInjectKey(th, proxyTransporterHost);
            // All four conditions must hold before the key is stored: a response exists, its
            // result is not NOT_EXIST, its key is non-empty, and the key differs from the one in
            // the host's runtime info. For example, a response carrying the same key as the stored
            // one causes no write, and a NOT_EXIST response is never stored, whatever key it
            // carries.
            if (response != null && response.getResult() != DetectOrInjectKeyResponse.RESULT.NOT_EXIST
                    && !StringUtils.isEmpty(response.getKey()) && !response.getKey().equals(th.getRuntimeInfo().getKey())) {
                transporterHostService.updateKey(th, response.getKey());
            }
            return response;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
