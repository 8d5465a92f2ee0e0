/*
 * Adapts the generic hypervisor discovery contract to Office 365 discovery items by forwarding
 * tenant-level work to the injected Office365DiscoveryService. The service receives refreshes of
 * one item, of all items and of orphaned items, and refreshes of individual mailboxes, OneDrives,
 * Teams and SharePoint sites. It also handles removal checks, removal and support collection.
 * Several of these methods turn the service's Office365DiscoveryServiceException into the
 * HypervisorDiscoveryServiceException that the interface declares. Host, storage, virtual machine,
 * snapshot and network operations throw FeatureNotSupportedException. Item-based methods cast to
 * Office365DiscoveryItem, so they expect items owned by this integration.
 */
package com.company.product.hypervisors.office365.discovery.core;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.certificate.core.model.Certificate;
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
import com.company.product.utils.Utils;

import java.net.ConnectException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hypervisor discovery integration which allows to control office 365 business object entities such as mailboxes, OneDrives etc
 */
@Component
public class Office365HypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {
    /**
     * The only collaborator of every delegating method; Spring injects it, so the class holds no
     * state of its own, and an instance built without injection fails with NullPointerException on
     * the first delegating call.
     */
    @Autowired private Office365DiscoveryService office365DiscoveryService;

    /**
     * Passes the reason to the service untouched; translating the Office 365 exception keeps
     * callers bound only to the generic exception type.
     */
    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON deleteReason) throws HypervisorDiscoveryServiceException {
        try {
            office365DiscoveryService.refreshOrphanedDiscoveryItems(deleteReason);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Classifies a failure for callers. The type starts as GENERIC, a ConnectException switches it
     * to CONNECTION, and otherwise an Office365Utils authorization check switches it to
     * AUTHORIZATION. Because the connection test comes first, a ConnectException is reported as
     * CONNECTION even if the authorization check would also match it. The instanceof test looks
     * only at the throwable passed in, not at its causes, so a ConnectException wrapped in another
     * exception falls through to the authorization check.
     */
    @Override
    public DescribeExceptionResponse describeException(Throwable throwable) {
        DescribeExceptionResponse.EXCEPTION_TYPE exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        // The description is computed for every throwable, whichever type is chosen.
        String description = Utils.getDescription(throwable);

        if (throwable instanceof ConnectException) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
        } else if (Office365Utils.isNotAuthorizedException(throwable)) {
            exceptionType = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        }

        return new DescribeExceptionResponse(exceptionType, description);
    }

    @Override public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        return null;
    }

    /**
     * Not answered here; callers get FeatureNotSupportedException instead of an identifier.
     */
    @Override public String getDiFromVirtualHost(VirtualHost hostInfo) {
        throw new FeatureNotSupportedException();
    }

    @Override public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException {
        return null;
    }

    @Override public void changeVmPowerState(ChangeVmPowerStateRequest changeVmPowerStateRequest) throws HypervisorDiscoveryServiceException {

    }

    @Override public void refreshVmPowerState(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {

    }

    /**
     * Builds the Office 365 request by letting the generic request copy its own fields into a
     * fresh RefreshDiscoveryItemRequest, then attaches the item. The cast throws
     * ClassCastException, which is not caught here, when the item is not an
     * Office365DiscoveryItem.
     */
    @Override
    public void refresh(RefreshRequest refreshRequest) throws HypervisorDiscoveryServiceException {
        try {
            RefreshDiscoveryItemRequest request = refreshRequest.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((Office365DiscoveryItem) refreshRequest.getDiscoveryItem());

            office365DiscoveryService.refresh(request);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Same translation as the single-item refresh but with no item attached, so only what copyTo
     * carries reaches the service.
     */
    @Override
    public void refreshAll(RefreshAllRequest refreshAllRequest) throws HypervisorDiscoveryServiceException {
        try {
            RefreshAllDiscoveryItemsRequest request = refreshAllRequest.copyTo(new RefreshAllDiscoveryItemsRequest());
            office365DiscoveryService.refreshAll(request);
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Storage and single virtual machine refreshes have no Office 365 counterpart and always throw
     * FeatureNotSupportedException.
     */
    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Refreshes source items one at a time, choosing the service overload by concrete type and
     * handing the same stopListener to every call. The loop is not transactional: items handled
     * before a failure stay refreshed, and an unrecognised type or a service error ends the loop
     * for the rest. For example, with a mailbox, a OneDrive and an unknown item, the first two are
     * refreshed and then the third raises FeatureNotSupportedException. An empty collection does
     * nothing; a null one throws NullPointerException.
     */
    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        try {
            for (SourceItem sourceItem : sourceItems) {
                if (sourceItem instanceof ExchangeMailbox) {
                    office365DiscoveryService.refresh((ExchangeMailbox) sourceItem, stopListener);
                } else if (sourceItem instanceof OneDrive) {
                    office365DiscoveryService.refresh((OneDrive) sourceItem, stopListener);
                } else if (sourceItem instanceof Team) {
                    office365DiscoveryService.refresh((Team) sourceItem, stopListener);
                } else if (sourceItem instanceof SharePoint) {
                    office365DiscoveryService.refresh((SharePoint) sourceItem, stopListener);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Existence and running-state queries are not answered for Office 365 and throw
     * FeatureNotSupportedException.
     */
    @Override
    public boolean exists(VirtualMachine virtualMachine) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isRunning(SourceItem sourceItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * The service decides removability; the cast requires an Office365DiscoveryItem, and, unlike
     * the refresh methods, this method translates no exception.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return office365DiscoveryService.canRemove((Office365DiscoveryItem) discoveryItem);
    }

    /**
     * Answers with a fixed response built from an empty list, null and true, without consulting
     * the service or the item.
     */
    @Override public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return new OperationCheckResponse(Collections.emptyList(), null, true);
    }

    @Override public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Only the item from the request reaches the service; no other request field is passed on.
     */
    @Override public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        office365DiscoveryService.remove((Office365DiscoveryItem)request.getDiscoveryItem());
    }

    /**
     * Certificate removal checks go to the service unchanged.
     */
    @Override
    public OperationCheckResponse canRemove(Certificate certificate) throws HypervisorDiscoveryServiceException {
        return office365DiscoveryService.canRemove(certificate);
    }

    /**
     * Virtual machine destruction, snapshots, VM listing and network removal all throw
     * FeatureNotSupportedException here.
     */
    @Override
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Support information comes back from the service as is; only its exception type is
     * translated.
     */
    @Override public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException {
        try {
            return office365DiscoveryService.collectSupportInformationForHosts();
        } catch (Office365DiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest doVmSnapshotActionRequest) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest getVirtualMachinesRequest) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override public void destroyNetwork(Identifiable discoveryItem, String networkUuid) throws HypervisorDiscoveryServiceException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) throws HypervisorDiscoveryServiceException {
        return null;
    }

    /**
     * Answers false for every name and id, and isUsedAsTemporaryStorage below does the same.
     */
    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId){
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId){
        return false;
    }

    @Override public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem) {

    }
}
