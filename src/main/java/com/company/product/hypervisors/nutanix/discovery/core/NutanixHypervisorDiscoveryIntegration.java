/*
 * Implements the generic hypervisor discovery contract for Nutanix by narrowing generic items to
 * the Nutanix model classes and passing them to NutanixDiscoveryService, HostService,
 * NetworkService or the transporter services. Most methods turn NutanixDiscoveryServiceException
 * into HypervisorDiscoveryServiceException, so callers see a single exception type. Machines,
 * hosts and clusters of any other kind raise FeatureNotSupportedException before any call is made.
 * Several contract methods give fixed answers: no assigned transporters, no host info, no
 * temporary machines or storage, and no storage mapping work. Lookups by proxy transporter and by
 * host read the resolver directly rather than going through the service.
 */
package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the Nutanix discovery to the generic hypervisor interface: the refreshes, removal, power and snapshot
 * actions of the Nutanix items go to NutanixDiscoveryService.
 */
@Component
public class NutanixHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    /**
     * Does most of the work; the methods here mostly narrow types and convert exceptions.
     */
    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;
    @Autowired
    private HostService hostService;
    @Autowired
    private NetworkService networkService;
    /**
     * Finds the transporter hosts that belong to a discovery item.
     */
    @Autowired
    private NutanixTransporterHostService nutanixTransporterHostService;
    @Autowired
    private TransporterService transporterService;
    /**
     * Used for the lookups by vid and by proxy transporter, and to reattach hosts.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request's settings are copied into a new Nutanix request before the item
            // is set; the cast of the item to NutanixDiscoveryItem is not guarded, and a
            // ClassCastException is not caught here.
            nutanixDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((NutanixDiscoveryItem) request.getDiscoveryItem()));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Only the request's settings are copied, since no item is involved.
            nutanixDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            // Storage is passed on without a type check.
            return nutanixDiscoveryService.refresh(storage);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // The machine is narrowed first, so an unsupported machine never reaches the service.
            return nutanixDiscoveryService.refresh(toNutanixVm(virtualMachine), stopListener);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Every item is checked first, so a batch holding anything but Nutanix machines refreshes nothing.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            List<com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine> vms = new ArrayList<>();
            for (SourceItem item : sourceItems) {
                // Iteration order of the collection decides the refresh order, and the service
                // stops at the first machine that fails.
                vms.add(toNutanixVm(item));
            }
            nutanixDiscoveryService.refresh(vms, stopListener);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // False comes back only when the service classifies the lookup failure as not found.
            return nutanixDiscoveryService.exists(toNutanixVm(virtualMachine));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.isRunning(toNutanixVm(sourceItem));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Neither the cast nor the service call is wrapped here; the check is returned unchanged.
        return nutanixDiscoveryService.canRemove((NutanixDiscoveryItem) discoveryItem);
    }

    /**
     * The first transporter on a cluster of the item that may not go blocks the removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // The starting response allows removal with no messages, so an item without
            // transporters may be removed. Otherwise the result is the last transporter checked:
            // with A allowed, B blocked and C left unchecked, B's response is returned.
            OperationCheckResponse result = new OperationCheckResponse(Collections.emptyList(), null, true);
            for (TransporterHost th : nutanixTransporterHostService.getTransportersByDi((NutanixDiscoveryItem) discoveryItem)) {
                result = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                if (!result.isCanProceed()) {
                    return result;
                }
            }
            return result;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Always an empty list.
        return new ListTransporterHostResponse(Collections.<String>emptyList());
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Removal runs without calling canRemove; the caller decides whether to check first.
        nutanixDiscoveryService.remove((NutanixDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request is rebuilt as the Nutanix request, carrying over the machine and
            // the volatile-object-on-failure flag.
            com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest serviceRequest =
                    new com.company.product.hypervisors.nutanix.discovery.core.call.DestroyVirtualMachineRequest()
                            .setVirtualMachine(toNutanixVm(request.getVirtualMachine()));
            serviceRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
            nutanixDiscoveryService.destroyVirtualMachine(serviceRequest);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            nutanixDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // Connection failures are reported as CONNECTION and everything else as GENERIC; both
        // carry the description Utils gives for the cause.
        DescribeExceptionResponse.EXCEPTION_TYPE type = Utils.isConnectionException(cause)
                ? DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION : DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        return new DescribeExceptionResponse(type, Utils.getDescription(cause));
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        if (!(virtualHost instanceof NutanixHost)) {
            // Only Nutanix hosts can be refreshed here.
            throw new FeatureNotSupportedException();
        }
        try {
            return nutanixDiscoveryService.refresh((NutanixHost) virtualHost);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The vid of the discovery item of the host's cluster.
     */
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    // The host is reattached inside the read closure so that its discovery item
                    // can be reached there; the vid of that item is returned as the result type
                    // the caller expects.
                    NutanixHost host = gr.reattach(virtualHost);
                    return (T) InventoryTypeService.toVid(host.getDiscoveryItem());
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        if (!(virtualCluster instanceof NutanixCluster)) {
            // Only Nutanix clusters are handled; their hosts come from HostService.
            throw new FeatureNotSupportedException();
        }
        try {
            return hostService.getByCluster((NutanixCluster) virtualCluster);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The request is passed on unchanged; the service casts its machine to the Nutanix
            // model.
            nutanixDiscoveryService.changeVmPowerState(request);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // Unsupported machines fail before the live state is fetched.
            nutanixDiscoveryService.refreshVmPowerState(toNutanixVm(virtualMachine));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.collectSupportInformationForHosts();
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return nutanixDiscoveryService.doVmSnapshotAction(request);
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The Nutanix machine list is converted to a list typed by the generic machine
            // interface.
            return CollectionUtils.convertFrom(nutanixDiscoveryService.getVirtualMachines(request));
        } catch (NutanixDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Deletes the network of the given uuid from the cluster the parent vid names.
     */
    @Override
    public void destroyNetwork(Identifiable networkItem, String parentVid) throws HypervisorDiscoveryServiceException {
        try {
            // The cluster is looked up from the parent vid, and the network is identified only by
            // its uuid; a failed lookup is wrapped like any other failure.
            networkService.destroyNetwork(new DestroyNetworkRequest()
                    .setCluster(InventoryUtils.getExisting(gr, parentVid))
                    .setNetworkUuid(networkItem.getUuid()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String hostVid) throws HypervisorDiscoveryServiceException {
        // Returns null, so no host info is given for any vid.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String currentVid, String diVid) {
        // Always false, whatever vids are given.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String currentVid, String diVid) {
        // Always false, whatever vids are given.
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem di) {
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            // Selects the discovery items whose proxyTransporterVid attribute equals the
            // transporter's vid; the result is copied into a new list typed by DiscoveryItem.
            return new ArrayList<>(gr.getMultipleByAttribute(NutanixDiscoveryItem.class, null, "proxyTransporterVid",
                    InventoryTypeService.toVid(proxyTransporter)));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            // Uses the same attribute filter as the list above, so the count matches that list's
            // size.
            return gr.getInstanceCount(NutanixDiscoveryItem.class, null, "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Only Nutanix machines are handled here; anything else is not supported.
     */
    private static com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine toNutanixVm(Object item) {
        // The Object parameter lets SourceItem and generic machine arguments share one check; null
        // fails instanceof as well, so a null item also raises FeatureNotSupportedException.
        if (!(item instanceof com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine)) {
            throw new FeatureNotSupportedException();
        }
        return (com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine) item;
    }
}
