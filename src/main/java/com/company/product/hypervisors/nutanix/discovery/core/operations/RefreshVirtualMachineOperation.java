/*
 * Refreshes one virtual machine by fetching its current configuration through a new API client
 * and, on success, passing it to the virtual machine service for lazy-loaded discovery with a
 * refresh context. Failures are recorded on the stored VM as a condition with an update time.
 * Unlike the host refresh, a failed fetch is written at once and rethrown, unless the VM is not
 * found, in which case run returns normally after marking it.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import nutanix.v2.ApiClient2;

import org.springframework.stereotype.Component;

@Component("NutanixRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractNutanixDiscoveryOperation {

    public void run(RefreshVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            VirtualMachine vm = gr.reattach(request.getVirtualMachine());
            GetDtoUhuraVmConfigDTO nutanixVm = null;
            Hierarchical.CONDITION condition;
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
            try {
                nutanixVm = NutanixUtils.getVm(apiClient, vm);
                condition = Hierarchical.CONDITION.NORMAL;
            } catch (Throwable t) {
                alerter.error(t);
                // The condition is written before the decision to rethrow, so it is stored even
                // when the error then propagates.
                condition = NutanixUtils.resolveVmCondition(t);
                markAs(vm, condition);
                // NOT_FOUND does not throw: execution continues to the else branch below, which
                // writes NOT_FOUND again and returns normally.
                if (condition != Hierarchical.CONDITION.NOT_FOUND) {
                    throw new NutanixDiscoveryServiceException(t);
                }
            }

            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    DiscoverVmRequest discoverRequest = new DiscoverVmRequest().setVm(nutanixVm).setUseLazyLoad(true);
                    gr.read(() -> {
                        //reattach nutanixVirtualMachine
                        VirtualMachine localVm = gr.reattach(vm);
                        // The discovery item is reattached on its own as well, not only reached
                        // through the reattached VM.
                        NutanixDiscoveryItem discoveryItem = gr.reattach(localVm.getDiscoveryItem());
                        RefreshContext context = new RefreshContext(discoveryItem,
                                apiClient, DatetimeUtils.getCurrentDatetime());
                        discoverRequest.setRefreshContext(context);
                    });
                    virtualMachineService.discover(discoverRequest);
                } catch (Throwable t) {
                    // A failed discovery replaces the NORMAL result with INACCESSIBLE before the
                    // wrapped error is rethrown.
                    markAs(request.getVirtualMachine(), Hierarchical.CONDITION.INACCESSIBLE);
                    throw new NutanixDiscoveryServiceException(t);
                }
            } else {
                markAs(vm, condition);
            }
        } catch (NutanixDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Works with either the detached or the reattached VM, since it reattaches inside its own
     * write block and stamps the current time with the condition.
     */
    private void markAs(VirtualMachine virtualMachine, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            VirtualMachine vmLocal = gr.reattach(virtualMachine);
            vmLocal.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }

}
