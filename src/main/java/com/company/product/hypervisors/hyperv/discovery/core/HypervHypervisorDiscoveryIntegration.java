/*
 * Implements the generic hypervisor discovery integration for Hyper-V. Generic requests and items
 * are turned into Hyper-V ones, by copying request fields into Hyper-V request classes or by
 * casting. Most work goes to HypervDiscoveryService, and the rest goes to the host, network and
 * transporter services or to gr. Hyper-V exceptions are wrapped in
 * HypervisorDiscoveryServiceException. Host, cluster and machine arguments are checked with
 * instanceof and rejected with FeatureNotSupportedException, while discovery items are cast
 * directly, so a foreign item fails with ClassCastException. Several methods return fixed answers,
 * and the class holds no state beyond its injected beans.
 */
package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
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
 * Adapts the Hyper-V discovery to the generic hypervisor interface: the refreshes, removal, power and snapshot
 * actions of the Hyper-V items go to HypervDiscoveryService.
 */
@Component
public class HypervHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;
    /**
     * Used only to list the hosts of a cluster.
     */
    @Autowired
    private HostService hostService;
    /**
     * Used only by destroyNetwork.
     */
    @Autowired
    private NetworkService networkService;
    /**
     * Supplies the transporters on the hosts of a discovery item for the removal check.
     */
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;
    @Autowired
    private TransporterService transporterService;
    /**
     * Used to reattach hosts, to look up the parent host of a network and to query discovery items
     * by proxy transporter.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo carries the generic request's fields into a new Hyper-V request, and the
            // discovery item is then set by a cast, so a non-Hyper-V item throws
            // ClassCastException before any refresh starts.
            hypervDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((HypervDiscoveryItem) request.getDiscoveryItem()));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The refresh-all request has no item to convert; only the copied fields travel.
            hypervDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            // The storage is passed through with no type check.
            return hypervDiscoveryService.refresh(storage);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // toHypervVm rejects a non-Hyper-V machine before the service is called.
            return hypervDiscoveryService.refresh(toHypervVm(virtualMachine), stopListener);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Every item is checked first, so a batch holding anything but Hyper-V machines refreshes nothing.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            // An empty collection passes an empty list to the service.
            List<com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine> vms = new ArrayList<>();
            for (SourceItem item : sourceItems) {
                vms.add(toHypervVm(item));
            }
            hypervDiscoveryService.refresh(vms, stopListener);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // The service already turns NOT_FOUND into false, so only other failures reach this
            // catch.
            return hypervDiscoveryService.exists(toHypervVm(virtualMachine));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        try {
            return hypervDiscoveryService.isRunning(toHypervVm(sourceItem));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // No try block is needed because the service already throws the generic exception type.
        return hypervDiscoveryService.canRemove((HypervDiscoveryItem) discoveryItem);
    }

    /**
     * The first transporter on a host of the item that may not go blocks the removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // Starts as an allowing response with no entries, so an item with no transporters may
            // be removed.
            OperationCheckResponse result = new OperationCheckResponse(Collections.emptyList(), null, true);
            for (TransporterHost th : hypervTransporterHostService.getTransportersByDi((HypervDiscoveryItem) discoveryItem)) {
                // Each check replaces the previous result. If transporters A and B both pass, the
                // response for B is returned; if A fails, B is never checked.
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
        // Always reports no assigned transporters.
        return new ListTransporterHostResponse(Collections.<String>emptyList());
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // The item is cast directly, and the service's generic exception propagates unchanged.
        hypervDiscoveryService.remove((HypervDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Written with the full name because the generic request of the same simple name is
            // imported; the machine goes through toHypervVm first.
            com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest serviceRequest =
                    new com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest()
                            .setVirtualMachine(toHypervVm(request.getVirtualMachine()));
            // Carries the generic request's flag over to the Hyper-V request.
            serviceRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
            hypervDiscoveryService.destroyVirtualMachine(serviceRequest);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            hypervDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // CONNECTION when Utils sees a connection failure, GENERIC otherwise; this method never
        // throws.
        DescribeExceptionResponse.EXCEPTION_TYPE type = Utils.isConnectionException(cause)
                ? DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION : DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        return new DescribeExceptionResponse(type, Utils.getDescription(cause));
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // Checked before the try, so FeatureNotSupportedException is thrown directly rather than
        // wrapped.
        if (!(virtualHost instanceof HypervHost)) {
            throw new FeatureNotSupportedException();
        }
        try {
            // Returns the host as looked up again by the service after the refresh.
            return hypervDiscoveryService.refresh((HypervHost) virtualHost);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The vid of the discovery item the host was found through, its own or its cluster's.
     */
    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            // The host is reattached inside readAndReturn so that its discovery item can be
            // reached within the read scope; the result is returned through an unchecked cast to
            // T.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    HypervHost host = gr.reattach(virtualHost);
                    return (T) InventoryTypeService.toVid(host.getDiscoveryItem());
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        // Only a HypervCluster is accepted; any other cluster type is rejected before the host
        // service is called.
        if (!(virtualCluster instanceof HypervCluster)) {
            throw new FeatureNotSupportedException();
        }
        try {
            return hostService.getByCluster((HypervCluster) virtualCluster);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The generic request is passed on unchanged, with no type check.
            hypervDiscoveryService.changeVmPowerState(request);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        try {
            // The machine is checked with toHypervVm before its power state is refreshed.
            hypervDiscoveryService.refreshVmPowerState(toHypervVm(virtualMachine));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            // Returns the service's per-host entries as they are.
            return hypervDiscoveryService.collectSupportInformationForHosts();
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // The snapshot request is passed on unchanged.
            return hypervDiscoveryService.doVmSnapshotAction(request);
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // convertFrom presents the list of Hyper-V machines as a list of the generic type.
            return CollectionUtils.convertFrom(hypervDiscoveryService.getVirtualMachines(request));
        } catch (HypervDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Drops the virtual switch of the given name from the Hyper-V host the item lives on.
     */
    @Override
    public void destroyNetwork(Identifiable networkItem, String parentVid) throws HypervisorDiscoveryServiceException {
        try {
            // The host is resolved from parentVid by InventoryUtils.getExisting, and the network
            // is identified by the item's uuid; a failed lookup is wrapped like any other failure.
            networkService.destroyNetwork(new DestroyNetworkRequest()
                    .setHost(InventoryUtils.getExisting(gr, parentVid))
                    .setNetworkUuid(networkItem.getUuid()));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String hostVid) throws HypervisorDiscoveryServiceException {
        // Fixed answers for Hyper-V: no host info is given by vid, items are never temporary
        // machines or storage, and a storage mapping refresh does nothing.
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String currentVid, String diVid) {
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String currentVid, String diVid) {
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem di) {
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            // Matches discovery items whose proxyTransporterVid attribute equals the transporter's
            // vid; the results are copied into a new list typed as DiscoveryItem.
            return new ArrayList<>(gr.getMultipleByAttribute(HypervDiscoveryItem.class, null, "proxyTransporterVid",
                    InventoryTypeService.toVid(proxyTransporter)));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            // Uses the same filter as the list query above, so the count matches that list's size.
            return gr.getInstanceCount(HypervDiscoveryItem.class, null, "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Only Hyper-V machines are handled here; anything else is not supported.
     */
    private static com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine toHypervVm(Object item) {
        // instanceof is false for null, so a null item also throws FeatureNotSupportedException.
        if (!(item instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine)) {
            throw new FeatureNotSupportedException();
        }
        return (com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) item;
    }
}
