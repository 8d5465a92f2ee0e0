/*
 * Works through the planned-removal map in a fixed order: VMs, paths, networks, then hosts. A
 * warning with the IDs is logged before each non-empty set is handled. A failure inside the VM,
 * path or network step is logged, and processing moves on to the next type. In the host step each
 * host is tried on its own, but the transporter lookup and the canRemove check sit outside that
 * host's try block. A failure there stops the remaining hosts and surfaces as
 * HypervDiscoveryServiceException from the outer catch.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes Hyper-V VMs, paths, networks and hosts planned for removal,
 * taking care of transporters on removed VMs and hosts.
 */
@Component("HypervRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {
    
    @Autowired private HypervTransporterHostService hypervTransporterHostService;
    @Autowired private TransporterService transporterService;
    
    @Override
    public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervDiscoveryServiceException {
        try {
            // Reused for each type; it is reassigned from the map before every step.
            Set<Long> idList;
            
            // vms
            idList = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_VM);
            // A missing key or an empty set skips the step without logging anything.
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.ict.about.to.remove", new Object[]{idList.toString()});
                // One try covers the whole VM set, so if a single VM's transporter removal fails,
                // the bulk removal of every VM in the set is skipped.
                try {                    
                    for (Long id : idList) {
                        VirtualMachine target = gr.get(VirtualMachine.class, id);
                        // A transporter is looked up by the VM's VID, so a VM with no transporter
                        // simply yields null and is skipped.
                        String vid = InventoryTypeService.toVid(target);
                        TransporterHost th = transporterService.getByVmVid(vid);
                        if (th != null) {
                            // The request sets destroy to false and async to false before it is
                            // handed to transporterService.remove.
                            RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
                            removeTransporterRequest.setAsync(false);
                            transporterService.remove(removeTransporterRequest);                    
                        }
                    }
                    // VMs are removed in one call by class and ID set, only after every
                    // transporter step in the loop has returned.
                    gr.remove(VirtualMachine.class, idList);                    
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            
            // paths
            idList = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_PATH);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.ict.about.to.remove", new Object[]{idList.toString()});
                try {
                    // Paths are removed in a single call; a failure is logged and the network step
                    // still runs.
                    gr.remove(Path.class, idList);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            
            // networks
            idList = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.ict.about.to.remove", new Object[]{idList.toString()});
                try {
                    // Networks are removed in a single call; a failure is logged and the host step
                    // still runs.
                    gr.remove(Network.class, idList);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            
            // hosts
            idList = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_HOST);
            if (idList != null && !idList.isEmpty()) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.ict.about.to.remove", new Object[]{idList.toString()});
                
                for (Long hostId : idList) {
                    HypervHost host = gr.get(HypervHost.class, hostId);
                    
                    // detect owned transporter on host
                    TransporterHost th = hypervTransporterHostService.getTransporterOnHypervHost(host);
                    // With no transporter, both flags stay false and the host is removed directly.
                    // With a transporter, exactly one flag is set by the canRemove result.
                    boolean shouldKeepTransporter = false;
                    boolean shouldRemoveTransporter = false;
                    if (th != null) {
                        // This host's VID is passed as the only entry in the skipped VID list of
                        // the check.
                        OperationCheckResponse canRemoveResponse = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th)
                                .setSkippedVidList(CollectionUtils.arl(new String[]{InventoryTypeService.toVid(host)})));
                        if (canRemoveResponse.isCanProceed()) {
                            shouldRemoveTransporter = true;
                        } else {
                            shouldKeepTransporter = true;
                        }
                    } 
                    
                    // remove or detach host transporter, then remove the host
                    try {
                        if (shouldRemoveTransporter) {
                            // remove transporter
                            alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.ict.host.transporter.remove", new Object[]{host.getName()});                          
                            // Built the same way as the VM transporter request: destroy and async
                            // are both set to false.
                            RemoveTransporterRequest request = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
                            request.setAsync(false);
                            transporterService.remove(request);
                        } else if (shouldKeepTransporter) {
                            // remove from deploymentInfo only
                            alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.ict.host.transporter.keep", new Object[]{host.getName()});
                            // Only this one host is detached from the kept transporter's
                            // deployment info.
                            hypervTransporterHostService.removeHypervHostsFromDeploymentInfo(th, CollectionUtils.arl(new HypervHost[]{host}));
                        }
                        
                        alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.discovery.ict.host.remove", new Object[]{host.getName()});
                        // Reached in all three cases (transporter removed, transporter kept, no
                        // transporter) unless the transporter call threw first.
                        gr.remove(new Identifiable[]{host});
                    } catch (Throwable t) {
                        // A failure for one host is logged and the loop moves on to the next host
                        // ID.
                        alerter.error(t);
                    }
                }
            }                                                            
        } catch (Throwable t) {
            // Catches only what the inner catch blocks let through, such as failures in a host's
            // lookups before its try block.
            throw new HypervDiscoveryServiceException(t);
        }
    }    
}
