/*
 * Thin wrappers over TransporterDiscoveryService. One checks whether a transporter answers, the
 * other whether it can reach a list of hosts, each optionally through a proxy transporter. Every
 * throwable is wrapped in TransporterServiceException, so callers handle a single checked type.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Asks transporters whether they answer, and whether they reach given hosts.
 */
@Component
public class CheckTransporterAvailabilityOperation extends AbstractTransporterOperation {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * thProxy may be null according to its annotation and is passed on exactly as received.
     */
    public boolean isTransporterAvailable(TransporterHost th, @N TransporterHost thProxy) throws TransporterServiceException {
        try {
            return transporterDiscoveryService.isTransporterAlive(th, thProxy);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public TransporterAvailableForResponse isTransporterAvailableFor(TransporterAvailableForJobsRequest request) throws TransporterServiceException {
        try {
            // The host list and both transporters come straight from the request. The Pair's first
            // element is the overall answer and its second is the map of per-key AvailabilityInfo.
            Pair<Boolean, Map<String, AvailabilityInfo>> result = transporterDiscoveryService.isTransporterAvailableFor(request.getTransporter(),
                    request.getProxyTransporter(), request.getHosts());
            // Boolean.TRUE.equals turns a null first element into false instead of failing while
            // unboxing. The map is passed on unchanged.
            return new TransporterAvailableForResponse(Boolean.TRUE.equals(result.getOne()), result.getTwo());
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
