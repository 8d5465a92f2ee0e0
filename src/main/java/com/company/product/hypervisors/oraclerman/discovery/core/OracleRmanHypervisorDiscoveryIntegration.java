/*
 * Implements HypervisorDiscoveryIntegration for Oracle RMAN so the generic hypervisor layer can
 * drive it like other platforms. Supported calls cast the generic discovery items to the RMAN
 * model types, hand them to OracleRmanDiscoveryService, and rethrow its
 * OracleRmanDiscoveryServiceException wrapped in HypervisorDiscoveryServiceException. Removal
 * checks also walk the item's transporters through OracleRmanTransporterHostService and
 * TransporterService, while the proxy transporter lookups and the support information go through
 * gr. Calls about storage, virtual machines, networks, snapshots and power throw
 * FeatureNotSupportedException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core;

import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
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
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adapts the Oracle RMAN discovery to the generic hypervisor interface. Databases are refreshed through the
 * transporters on their servers; they have no hosts, storage, networks, snapshots or power actions here.
 */
@Component
public class OracleRmanHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private OracleRmanDiscoveryService oracleRmanDiscoveryService;
    /**
     * Lists the transporters serving a discovery item; in this class it is used only by
     * canRemoveDependentTransporters.
     */
    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private GenericResolver gr;

    @Override
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // copyTo fills a new RMAN request from the generic one. The discovery item is cast, so
            // an item of another platform fails with ClassCastException, which the catch below
            // does not wrap.
            oracleRmanDiscoveryService.refresh(request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((OracleRmanDiscoveryItem) request.getDiscoveryItem()));
        } catch (OracleRmanDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        try {
            // There is no item to cast here: the RMAN request is filled only through copyTo.
            oracleRmanDiscoveryService.refreshAll(request.copyTo(new RefreshAllDiscoveryItemsRequest()));
        } catch (OracleRmanDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Every item is checked first, so a batch holding anything but Oracle databases refreshes nothing; then the
     * databases are refreshed in turn until the listener stops.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        List<OracleRmanDatabase> databases = new ArrayList<>();
        for (SourceItem item : sourceItems) {
            if (!(item instanceof OracleRmanDatabase)) {
                // This FeatureNotSupportedException is thrown as it is, not wrapped into
                // HypervisorDiscoveryServiceException.
                throw new FeatureNotSupportedException();
            }
            databases.add((OracleRmanDatabase) item);
        }
        try {
            for (OracleRmanDatabase database : databases) {
                // A null listener never stops the loop. The check runs before each database, so
                // databases refreshed before the stop keep their new state and the rest are
                // skipped without an error; for example, if it stops after two of five, the method
                // returns with two refreshed.
                if (stopListener != null && stopListener.isStopped()) {
                    return;
                }
                // The first failing database ends the loop, and the databases after it are not
                // refreshed.
                oracleRmanDiscoveryService.refresh(database);
            }
        } catch (OracleRmanDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isRunning(SourceItem target) throws HypervisorDiscoveryServiceException {
        // Returns false for every target, including non-RMAN ones, without any lookup.
        return false;
    }

    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // The cast is unchecked: a discovery item of another platform throws ClassCastException.
        return oracleRmanDiscoveryService.canRemove((OracleRmanDiscoveryItem) discoveryItem);
    }

    /**
     * The first transporter serving the item that may not go blocks the removal.
     */
    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // The starting response allows removal with no reasons, so an item with no
            // transporters may always be removed.
            OperationCheckResponse result = new OperationCheckResponse(Collections.emptyList(), null, true);
            for (TransporterHost th : oracleRmanTransporterHostService.getTransportersByDi((OracleRmanDiscoveryItem) discoveryItem)) {
                // Each transporter's check replaces the result, so when all pass, the last
                // transporter's response is returned. For example, with A allowed, B blocked and C
                // allowed, B's response is returned and C is never checked.
                result = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(th));
                if (!result.isCanProceed()) {
                    return result;
                }
            }
            return result;
        } catch (Throwable t) {
            // Catching Throwable also wraps the ClassCastException of a wrong item type and any
            // runtime failure of the transporter checks.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        // Always an empty list, whatever the item, so callers see no assigned transporters for
        // RMAN items.
        return new ListTransporterHostResponse(Collections.<String>emptyList());
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        // Unlike the other delegations there is no wrapping: the cast can throw
        // ClassCastException, and the service already throws HypervisorDiscoveryServiceException.
        oracleRmanDiscoveryService.remove((OracleRmanDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        try {
            // Only the exception type changes here; the reason is passed through.
            oracleRmanDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (OracleRmanDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause) {
        // Causes that Utils.isConnectionException recognises are reported as CONNECTION and
        // everything else as GENERIC; the text comes from Utils.getDescription either way.
        DescribeExceptionResponse.EXCEPTION_TYPE type = Utils.isConnectionException(cause)
                ? DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION : DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        return new DescribeExceptionResponse(type, Utils.getDescription(cause));
    }

    @Override
    public VirtualHost refresh(VirtualHost localHost) throws HypervisorDiscoveryServiceException {
        // Returns null instead of throwing FeatureNotSupportedException, as do
        // getDiFromVirtualHost, getClusterContents and getHostInfoByVid, so callers must check for
        // null.
        return null;
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost hostToQuery) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshVmPowerState(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * A single entry that counts the databases.
     */
    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            // With no real host, the hardware version is an empty string, the socket count is
            // zero, and vmCount takes the value of gr.getInstanceCount for OracleRmanDatabase; for
            // example, three stored databases give one HostInfo with vmCount 3.
            return new CollectSupportInformationForHostsResponse().setHostInfoList(Collections.singletonList(new HostInfo()
                    .setHwVersion("")
                    .setSocketCount(0)
                    .setVmCount(gr.getInstanceCount(OracleRmanDatabase.class))));
        } catch (Throwable t) {
            // Any failure of the count is rethrown as HypervisorDiscoveryServiceException.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest r) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void destroyNetwork(Identifiable networkItem, String parentVid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public com.company.product.api.plugin.misc.HostInfo getHostInfoByVid(String hostVid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String currentVid, String diVid) {
        // Never reported as temporary, like isUsedAsTemporaryStorage below; no lookup is made.
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String currentVid, String diVid) {
        return false;
    }

    /**
     * A no-op for every item: nothing is refreshed and nothing is thrown.
     */
    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem di) {
    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            // Matches the items' proxyTransporterVid attribute against the transporter's vid from
            // InventoryTypeService.toVid. The new ArrayList turns the result into the
            // List<DiscoveryItem> the interface asks for.
            return new ArrayList<>(gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, null, "proxyTransporterVid",
                    InventoryTypeService.toVid(proxyTransporter)));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        try {
            // Filters on the same attribute and vid as getDiscoveryItemsViaProxyTransporter.
            return gr.getInstanceCount(OracleRmanDiscoveryItem.class, null, "proxyTransporterVid", InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
