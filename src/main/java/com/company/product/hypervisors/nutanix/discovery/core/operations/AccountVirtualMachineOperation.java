/*
 * Brings one VM as reported by the Nutanix API into inventory. It reattaches the request's
 * discovery item, builds an API client and a refresh context stamped with the current time, then
 * asks VirtualMachineService to discover the VM with lazy loading on. The saved VM comes back
 * inside an AccountVirtualMachineResponse.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import nutanix.v2.ApiClient2;

import org.springframework.stereotype.Component;

@Component("NutanixAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractNutanixDiscoveryOperation {
    public AccountVirtualMachineResponse run(final AccountVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        try {
            // The discovery item goes through gr.reattach before doAccount reads it to build the
            // client and context.
            final VirtualMachine vm = doAccount(request.getVm(), gr.reattach(request.getDi()));

            return new AccountVirtualMachineResponse(vm);
        } catch (final Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private VirtualMachine doAccount(final GetDtoUhuraVmConfigDTO nutanixVm, final NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            final ApiClient2 apiClient = NutanixUtils.createApiClient(di);
            // Every discovery in this call shares this context: the discovery item, the client,
            // and one timestamp taken here.
            final RefreshContext context = new RefreshContext(di, apiClient, DatetimeUtils.getCurrentDatetime());
            final DiscoverVmRequest request = new DiscoverVmRequest().setVm(nutanixVm).setUseLazyLoad(true).setRefreshContext(context);

            return this.virtualMachineService.discover(request);
        } catch (final Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
