/*
 * Refreshes a single Hyper-V host. A read closure reattaches the host and its cluster, notes the
 * start time, opens a service connection for the host and packs these into a RefreshContext.
 * Outside that closure the host is queried. On success, the computer system and the context go to
 * HostService.discover. On failure, markAs writes the current time and a condition resolved from
 * the error. If discover itself fails, the host is marked INACCESSIBLE and the error is rethrown
 * wrapped.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshHypervHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervRefreshHostOperation")
public class RefreshHypervHostOperation extends AbstractHypervDiscoveryOperation {   

    @Autowired
    private HostService hostService;
    
    public void run(final RefreshHypervHostRequest request) throws HypervDiscoveryServiceException {
                
        try {
            
            // readAndReturn hands back whatever the closure returns, which is cast to
            // RefreshContext here.
            RefreshContext context = (RefreshContext)gr.readAndReturn(new ExecuteAndReturnClosure() {
                
                @Override
                public <T> T execute() throws Exception {
                    
                    HypervHost hypervHost = gr.reattach(request.getHypervHost());
                    HypervCluster hypervCluster = gr.reattach(hypervHost.getCluster());
                    HypervDiscoveryItem discoveryItem = hypervHost.getDiscoveryItem();
                    DateTime startTime = DatetimeUtils.getCurrentDatetime();
                    
                    HypervService hypervService = HypervUtils.createHypervService(gr, hypervHost);
                    
                    // The third constructor argument is passed as null for a single-host refresh.
                    RefreshContext context = new RefreshContext(discoveryItem, hypervCluster, null, hypervService, startTime);
                    
                    return (T)context;
                }
            });
                        
            // Reattached again outside the closure; the host loaded inside it is not kept.
            HypervHost hypervHost = gr.reattach(request.getHypervHost());
            
            Msvm_ComputerSystem physicalHost = null;
            
            // Set to NORMAL only when getHost returns; any throwable is alerted and mapped through
            // resolveCondition, and discovery is then skipped.
            Hierarchical.CONDITION condition = null;
            try {                                
                physicalHost = context.getHypervService().getHypervHostService().getHost();
                condition = Hierarchical.CONDITION.NORMAL;
            } catch (Throwable t) {
                alerter.error(t);
                condition = HypervUtils.resolveCondition(t);
            }
            
            if(condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    HostDiscoveryRequest hostDiscoveryRequest = new HostDiscoveryRequest().setComputerSystem(physicalHost).setRefreshContext(context);
                    hostService.discover(hostDiscoveryRequest);
                } catch (Throwable t) {
                    // markAs reattaches inside its own write block, so passing the request's host
                    // rather than the reattached one works.
                    markAs(request.getHypervHost(), Hierarchical.CONDITION.INACCESSIBLE);
                    throw new HypervDiscoveryServiceException(t);
                }
            } else
                markAs(hypervHost, condition);                

        } catch (HypervDiscoveryServiceException t) {
            // Already wrapped, so it is rethrown as is rather than wrapped twice.
            throw t;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Sets the updated time to now and the given condition on a host reattached inside gr.write;
     * there is no explicit save call.
     */
    private void markAs(HypervHost hypervHost, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            HypervHost hypervHostLocal = gr.reattach(hypervHost);
            hypervHostLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }
}
