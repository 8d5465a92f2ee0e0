package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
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
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Interface which defines refresh operations supported by hypervisor layer.
 */
public interface HypervisorDiscoveryIntegration {


    /**
     * Performs refresh operation if request target supports it
     *
     * @param request refresh request
     * @throws HypervisorDiscoveryServiceException
     */
    void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * Triggers refresh all operation.
     *
     * @param request refresh request
     * @throws HypervisorDiscoveryServiceException
     */
    void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * @param toRefresh
     * @return StorageOfDiscoveryItem model that corresponds to refreshed hypervisor Storage
     * @throws HypervisorDiscoveryServiceException
     */
    Storage refresh(Storage toRefresh) throws HypervisorDiscoveryServiceException;

    /**
     * Refreshes single vm by given stopListener if request target supports it. If provided vm belongs to failoverfiltered
     * and IVMRefreshStopListener doesn't allow refresh by it's settings, it will return null
     *
     * @param toRefresh    vm to refresh
     * @param stopListener listener that determines if task should be stopped
     * @return refreshed VirtualMachine object or null ( if stopListener denies refresh )
     * @throws HypervisorDiscoveryServiceException
     */
    VirtualMachine refresh(VirtualMachine toRefresh, StopListener stopListener) throws HypervisorDiscoveryServiceException;
    /**
     * Refreshes every vm from every hypervisor from {code nodesToRefresh}
     *
     * @param nodesToRefresh the requested nodes to refresh vms in.
     * @param stopListener   additional condition to check to determine if refresh should be stopped or not
     * @throws HypervisorDiscoveryServiceException
     */
    void refresh(Collection<SourceItem> nodesToRefresh, StopListener stopListener) throws HypervisorDiscoveryServiceException;

    /**
     * Determines if virtualMachine item exists.
     *
     * @param vm which might exist
     * @return true if it exists , false otherwise
     * @throws HypervisorDiscoveryServiceException
     */
    boolean exists(VirtualMachine vm) throws HypervisorDiscoveryServiceException;

    /**
     * Checks if a hypervisor SourceItem  is currently running.
     *
     * @param target SourceItem target to check
     * @return returns true if it is running
     * @throws HypervisorDiscoveryServiceException
     */
    boolean isRunning(SourceItem target) throws HypervisorDiscoveryServiceException;

    /**
     * Checks if AdaptiveHypervisor can remove hypervisor node
     *
     * @param target
     * @return {@link OperationCheckResponse} with state to indicate if hypervisor node can be deleted.
     */
    OperationCheckResponse canRemove(DiscoveryItem target) throws HypervisorDiscoveryServiceException;

    /**
     * Checks if AdaptiveHypervisor can remove credential node. Placeholder, returns null by default.
     *
     * @param target
     */
    default OperationCheckResponse canRemove(Credential target) throws HypervisorDiscoveryServiceException {
        // The default returns null rather than a response, so callers must treat null as "no
        // verdict". The Certificate overload below does the same.
        return null;
    }

    /**
     * Same null default as the Credential overload. Implementations that handle certificates
     * override it.
     */
    default OperationCheckResponse canRemove(Certificate target) throws HypervisorDiscoveryServiceException {
        return null;
    }

    /**
     * Answers in the same OperationCheckResponse form as canRemove, but for the transporters
     * dependent on the item.
     */
    OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem target) throws HypervisorDiscoveryServiceException;

    ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem target) throws HypervisorDiscoveryServiceException;
    void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * Destroys virtual machine if request target supports it. If it is not supported by underlying IAdapter, throws
     * HypervisorDiscoveryServiceException.
     *
     * @param request
     * @throws HypervisorDiscoveryServiceException
     */
    void destroyVirtualMachine(DestroyVirtualMachineRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * Takes only a multitenancy state change reason, with no target item.
     */
    void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException;

    /**
     * Declares no checked exception, so it can be called from a catch block without another try
     * around it.
     */
    DescribeExceptionResponse describeException(Throwable t);

    /**
     * Refreshes the given virtual host.
     *
     * @param localHost
     * @return remote host that has as Vid same as input localHost's
     * @throws HypervisorDiscoveryServiceException
     */
    VirtualHost refresh(VirtualHost localHost) throws HypervisorDiscoveryServiceException;

    /**
     * Looks up by host and returns a String, not a DiscoveryItem.
     */
    String getDiFromVirtualHost(VirtualHost hostToQuery) throws HypervisorDiscoveryServiceException;

    /**
     * For VMware, retrieves Esx hosts for the given cluster
     *
     * @param virtualCluster - cluster query
     * @return cluster content from Esx
     * @throws HypervisorDiscoveryServiceException
     */
    Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException;

    /**
     * Changes VM power status with given action type if adapter supports it.
     *
     * @param request
     * @throws HypervisorDiscoveryServiceException
     */
    void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException;

    /**
     * Refreshes only vm power status.
     *
     * @param vm - vm item to query
     * @throws HypervisorDiscoveryServiceException
     */
    void refreshVmPowerState(VirtualMachine vm) throws HypervisorDiscoveryServiceException;

    /**
     * Takes no argument; the implementation decides which hosts are covered.
     */
    CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervisorDiscoveryServiceException;

    DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException;

    List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest r) throws HypervisorDiscoveryServiceException;
    
    /**
     * Takes any Identifiable as the network item, plus the parent's vid as a plain String.
     */
    void destroyNetwork(Identifiable networkItem, String parentVid) throws HypervisorDiscoveryServiceException;

    HostInfo getHostInfoByVid(String hostVid) throws HypervisorDiscoveryServiceException;
    
    /**
     * Compares two vids and declares no checked exception, so it can be used inside lambdas and
     * filters.
     */
    boolean isUsedAsTemporaryVm(String currentVid, String diVid);

    /**
     * Same shape as isUsedAsTemporaryVm, with no checked exception.
     */
    boolean isUsedAsTemporaryStorage(String currentVid, String diVid);


    /**
     * Returns nothing and declares no checked exception, so failures can only surface as unchecked
     * exceptions.
     */
    void refreshStorageDeviceMapping(DiscoveryItem di);
    
    /* Get list of DiscoveryItems assigned to the given Transporter. Only available for Proxy Transporters. */
    default List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        // Implementations without proxy transporters keep this default. It returns an empty list,
        // never null, and does not throw despite the throws clause.
        return Collections.emptyList();
    }
    
    /* Count number of DiscoveryItems assigned to the given Transporter. Only available for Proxy Transporters. */
    default int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter) throws HypervisorDiscoveryServiceException {
        // Stays 0 to agree with the empty list above. Override both together so the count and the
        // list match.
        return 0;
    }

    /**
     * Get DiscoveryItems using the given transporter
     * 
     * @param th
     * @return
     */
    default List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        // The default reports no items for any transporter, which callers cannot tell apart from a
        // transporter that really has none.
        return Collections.emptyList();
    }
    

}
