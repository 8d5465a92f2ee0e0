/*
 * Refreshes one Nutanix host by fetching its current configuration through a new API client and,
 * on success, handing it to the host service for discovery with a refresh context built from the
 * host's discovery item. When the fetch or the discovery fails, the stored host gets a condition
 * and an update time instead. Context building and condition writes go through gr, and every
 * failure leaves run as a NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixRefreshHostOperation")
public class RefreshHostOperation extends AbstractNutanixDiscoveryOperation {

    @Autowired
    private HostService hostService;

    public void run(RefreshHostRequest request) throws NutanixDiscoveryServiceException {
        try {
            NutanixHost host = gr.reattach(request.getHost());
            GetDtoApplianceConfigurationNodeDTO physicalHost = null;
            Hierarchical.CONDITION condition = null;
            // Client creation sits outside the inner try, so a failure here skips the condition
            // update and is only wrapped by the outer catch.
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, host);
            try {
                physicalHost = NutanixUtils.getHost(apiClient, host);
                condition = Hierarchical.CONDITION.NORMAL;
            } catch (Throwable t) {
                alerter.error(t);
                // The throwable itself picks the condition, so different failures can record
                // different states; physicalHost stays null on this path and is only used in the
                // NORMAL branch.
                condition = NutanixUtils.resolveContainerCondition(t);
            }

            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    DiscoverHostRequest discoverHostRequest = new DiscoverHostRequest().setHost(physicalHost);
                    // Only the context is built inside the read block; discover runs after it
                    // returns, outside gr.read.
                    gr.read(() -> {
                        //reattach host
                        NutanixHost localHost = gr.reattach(host);
                        RefreshContext context =  new RefreshContext(localHost.getDiscoveryItem(),
                                apiClient, DatetimeUtils.getCurrentDatetime());
                        discoverHostRequest.setRefreshContext(context);
                    });
                    hostService.discover(discoverHostRequest);
                } catch (Throwable t) {
                    // Any discovery failure overrides the earlier NORMAL result with INACCESSIBLE
                    // before the error is rethrown.
                    markAs(request.getHost(), Hierarchical.CONDITION.INACCESSIBLE);
                    throw  new NutanixDiscoveryServiceException(t);
                }
            } else {
                markAs(host, condition);
            }
        } catch (NutanixDiscoveryServiceException t) {
            // Already-wrapped errors pass through unchanged so they are not wrapped twice.
            throw t;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Works with either the detached request host or the reattached one, since it reattaches
     * inside its own write block and stamps the current time with the condition.
     */
    private void markAs(NutanixHost host, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            NutanixHost hostLocal = gr.reattach(host);
            hostLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }
}
