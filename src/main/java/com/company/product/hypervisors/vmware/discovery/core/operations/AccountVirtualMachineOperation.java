/*
 * Discovers a single virtual machine by its managed object id within a datacenter and returns the
 * stored result. The DiscoveryRequest is built inside a gr.readAndReturn closure. That closure
 * opens a vSphere ServiceInstance for the datacenter, wraps the VM by its id, and creates a merge
 * context that carries the tag-skip flag. Discovery itself runs after the closure returns. In a
 * multitenant setup seen from a non-master tenant, the VM is then mirrored to the master tenant
 * and linked to its parent there. The ServiceInstance is closed in a finally block whatever the
 * outcome.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try {
            // The datacenter from the request goes through gr.reattach before use, and any failure
            // is wrapped in VmwareDiscoveryServiceException.
            VirtualMachine vm = doAccount(request.getMorId(), gr.reattach(request.getDatacenter()));
            return new AccountVirtualMachineResponse(vm);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private VirtualMachine doAccount(final String morId, final Datacenter datacenter) throws VmwareDiscoveryServiceException {
        // The closure hands the ServiceInstance out through this array, so the finally block can
        // close it even when discovery or the master mirroring fails later.
        final ServiceInstance[] serviceInstance = { null };
        try {
            DiscoveryRequest request = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {

                    Datacenter localDc = gr.reattach(datacenter);
                    serviceInstance[0] = VmwareUtils.createServiceInstance(gr, localDc);
                    com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(morId, serviceInstance[0]);

                    // The context takes the datacenter's discovery item, the datacenter itself,
                    // and the result of isSkipTagDiscovery for that same item.
                    MergeVmDiscoveryContext context = new MergeVmDiscoveryContext(localDc.getDiscoveryItem(), localDc, isSkipTagDiscovery(localDc.getDiscoveryItem()));
                    return (T) new DiscoveryRequest(vmwareVm, context);
                }
            });

            // Discovery runs outside the read closure, and the ServiceInstance it depends on stays
            // open until the finally block.
            VirtualMachine discoveredVm = virtualMachineService.discover(request);

            // This step never throws, because its errors are only alerted, so a successful
            // discovery is still returned even when mirroring fails.
            createVmInMasterIfAny(discoveredVm);

            return gr.reattach(discoveredVm);

        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            // The instance is null if the closure failed before creating it, and in that case
            // there is nothing to close.
            if (serviceInstance[0] != null) {
                serviceInstance[0].close();
            }
        }
    }

    private void createVmInMasterIfAny(VirtualMachine discoveredVm) {
        try {
            Datastore configLocation = gr.reattach(discoveredVm.getConfigLocation());
            // All four conditions must hold: multitenancy is on, the current tenant is not the
            // master, the VM's config datastore is an assigned one, and the VM has no master vid
            // yet, so a VM that already has one is skipped.
            if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && !MultitenancyInfoService.isMasterTenant()
                && MultiTenantUtils.isAssignedDatastore(configLocation)
                && discoveredVm.getMasterTenantVid() == null) {

                VirtualMachine savedVm = tenantInventoryDiscoverService.createVirtualMachineFromLocalToMaster(
                        new CreateVirtualMachineForMasterRequest(
                                CommonConstants.HvType.VMWARE, discoveredVm.getId(), MultitenancyInfoService.getTenantIdentifier()));

                // The parent is chosen in this order: resource pool, then a folder whose type is
                // not VM, then host, then cluster. For example, a VM with no resource pool that
                // sits in a VM-type folder on host H takes H's master vid. If none applies, null
                // is sent.
                String parentMasterVid = null;
                Folder folder = (savedVm.getFolder() != null) ? gr.reattach(savedVm.getFolder()) : null;
                if (savedVm.getResourcePool() != null)
                    parentMasterVid = gr.reattach(savedVm.getResourcePool()).getMasterTenantVid();
                else if (folder != null && VmwareConstants.FOLDER_TYPE.VM != folder.getType()) {
                    parentMasterVid = folder.getMasterTenantVid();
                } else if (savedVm.getHost() != null) {
                    parentMasterVid = gr.reattach(savedVm.getHost()).getMasterTenantVid();
                } else if (savedVm.getCluster() != null) {
                    parentMasterVid = gr.reattach(savedVm.getCluster()).getMasterTenantVid();
                }

                // The saved VM's master vid is linked to the chosen parent's master vid for the
                // current tenant.
                tenantInventoryDiscoverService.updateAssignedVid(
                        new UpdateAssignedVidRequest(savedVm.getMasterTenantVid(),
                                                        parentMasterVid,
                                                        MultitenancyInfoService.getTenantIdentifier(),
                                                        CommonConstants.HvType.VMWARE));
            }
        } catch (Throwable t){
            alerter.error(t);
        }
    }


}
