package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Nutanix discovery as the jobs, the transporter deployment, the volatile objects and the usage report use it.
 */
@Service("nutanixDiscoveryService")
public class NutanixDiscoveryService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;

    public int getDiscoveryItemCount() {
        return gr.getInstanceCount(NutanixDiscoveryItem.class);
    }

    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        destroyVirtualMachineOperation.run(request);
    }

    public AccountVirtualMachineResponse accountVirtualMachine(AccountVirtualMachineRequest request) throws NutanixDiscoveryServiceException {
        return accountVirtualMachineOperation.run(request);
    }
}
