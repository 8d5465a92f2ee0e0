/*
 * Adapts the generic hypervisor discovery contract to the Wasabi discovery service, which it
 * receives through its only constructor. Refresh requests are copied into the Wasabi request
 * types, and their discovery items are cast to WasabiDiscoveryItem before delegation. On the
 * refresh and orphan paths, WasabiDiscoveryServiceException is converted to
 * HypervisorDiscoveryServiceException. Calls about virtual machines, hosts, clusters, networks and
 * snapshots either throw FeatureNotSupportedException or return a neutral answer such as false,
 * null or an empty list. Which of the two a method does decides whether a caller iterating over
 * integrations has to catch.
 */
package com.company.product.hypervisors.wasabi.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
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
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The hypervisor layer's entry to the Wasabi discovery: refresh, removal checks and removal of its items.
 */
@Component
public class WasabiHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
    /**
     * Final and set only by the constructor; every Wasabi-specific call goes through it.
     */
    private final WasabiDiscoveryService wasabiDiscoveryService;

    /**
     * The generic request's shared fields are copied first, then its discovery item is set. An
     * item that is not an WasabiDiscoveryItem throws ClassCastException, which is not
     * wrapped. Only WasabiDiscoveryServiceException is converted to
     * HypervisorDiscoveryServiceException.
     */
    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo returns the new Wasabi request, so the discovery item is set on it in the
            // same chain, after the shared fields.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((WasabiDiscoveryItem) request.getDiscoveryItem());
            // For an async request this returns once the task is queued, and a later failure
            // reaches the request's failure callback, not this catch.
            wasabiDiscoveryService.refresh(serviceRequest);
        } catch (WasabiDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // Only the shared fields are copied; the all-items request carries no discovery item.
            RefreshAllDiscoveryItemsRequest serviceRequest = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            wasabiDiscoveryService.refreshAll(serviceRequest);
        } catch (WasabiDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Operations this integration does not handle throw FeatureNotSupportedException. Callers that
     * iterate over all integrations must expect it from these methods.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        // The given storage is never read.
        throw new FeatureNotSupportedException();
    }

    /**
     * The stop listener is never consulted, as the call fails at once.
     */
    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Intentionally empty. The given source items are left unchanged, and no error is raised.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
    }

    /**
     * Always false, so a virtual machine is never reported as existing here.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        return false;
    }

    /**
     * Always false, so no source item is ever reported as running.
     */
    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        return false;
    }

    /**
     * The same cast applies as in refresh. A foreign item type fails with ClassCastException
     * before any check runs.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Exceptions from the removal check pass through unwrapped, unlike refresh.
        return wasabiDiscoveryService.canRemove((WasabiDiscoveryItem) discoveryItem);
    }

    /**
     * Always allows removal and lists no blocking items.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Answers directly while getDependentAssignedTransporters throws, so the transporter check
        // never blocks removing a Wasabi item.
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Unsupported although canRemoveDependentTransporters answers; a caller must not expect
        // both to be available.
        throw new FeatureNotSupportedException();
    }

    /**
     * Exceptions from the service are passed through unwrapped. A non-Wasabi item fails with
     * ClassCastException.
     */
    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        wasabiDiscoveryService.remove((WasabiDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        // Unsupported: nothing is destroyed and the request is ignored.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // Unlike remove, this path converts the service exception to the hypervisor type.
            wasabiDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (WasabiDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }
    /**
     * Returns null, so callers must handle having no description.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        return null;
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        // Host refresh fails at once, unlike getHostInfoByVid, which returns null.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        // Throws for any host, so no discovery item id is ever derived here.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        // Cluster contents are unsupported; no empty collection is returned instead.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // Power state changes fail before the request is read.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        // Also fails at once, so the virtual machine's power state is left as it was.
        throw new FeatureNotSupportedException();
    }

    /**
     * Contributes an empty host list instead of failing, so collecting support information for all
     * hosts can continue.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        // setHostInfoList returns the response, which allows the chain; the list set is the
        // immutable shared empty list.
        return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.emptyList());
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        // Snapshot actions are unsupported; no response object is built.
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns an empty list for any request instead of throwing.
     */
    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervisorDiscoveryServiceException {
        // The request is not read, and the returned list is immutable, so callers must not add to
        // it.
        return Collections.emptyList();
    }

    @Override
    public void destroyNetwork(Identifiable targetLu, String networkUuid) throws HypervisorDiscoveryServiceException {
        // Network removal is unsupported for any target and network uuid.
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns null for every vid.
     */
    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    /**
     * Always false, so no VM name or id is treated as temporary here.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId) {
        return false;
    }

    /**
     * Always false, so no storage name or id is treated as temporary here.
     */
    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId) {
        return false;
    }

    /**
     * Intentionally empty. Nothing is remapped, and no error is raised.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {
    }

    /**
     * Sole constructor, so the Spring container supplies the service through it.
     */
    public WasabiHypervisorDiscoveryIntegration(WasabiDiscoveryService wasabiDiscoveryService) {
        this.wasabiDiscoveryService = wasabiDiscoveryService;
    }
}
