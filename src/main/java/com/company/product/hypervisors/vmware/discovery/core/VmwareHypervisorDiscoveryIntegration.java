/*
 * Adapts the generic hypervisor discovery contract to VMware. Most calls cast or copy generic
 * arguments (requests, VMs, hosts, clusters, discovery items) to VMware model types and hand them
 * to the VMware discovery, discovery-item, ESX host or transporter-host services. Checked service
 * exceptions are rewrapped as HypervisorDiscoveryServiceException, so callers see one exception
 * type. A few operations do their own work: classifying exceptions, checking whether transporters
 * tied to a discovery item can be removed, matching volatile objects to find temporary VMs and
 * datastores, and destroying a network. That network call uses a freshly created VMware plugin,
 * after its request is built inside a resolver read closure. The class keeps no state besides its
 * injected collaborators.
 */
package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterHostService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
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
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Most methods catch only the service's checked exception. Runtime failures, such as
 * ClassCastException from the casts below, pass through unwrapped, except in the methods that
 * catch Throwable or Exception.
 */
@Component
public class VmwareHypervisorDiscoveryIntegration implements HypervisorDiscoveryIntegration {

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    @Autowired
    private VmwareTransporterHostService vmwareTransporterHostService;

    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * The generic resolver runs closures through readAndReturn, reattaches entities before their
     * relations are read, and counts stored VMware discovery items.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Discovery alerter: it receives the errors swallowed by refreshStorageDeviceMapping and is
     * the first logger handed to each plugin log service built in getEsxManagementService.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The second logger handed to the plugin log service; nothing else in this class uses it.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Override
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws HypervisorDiscoveryServiceException
    {
        try {
            vmwareDiscoveryService.refreshOrphanedDiscoveryItems(reason);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DescribeExceptionResponse describeException(Throwable cause)
    {
        // Starts as GENERIC and is narrowed only by the first matching check below.
        DescribeExceptionResponse.EXCEPTION_TYPE type =
                DescribeExceptionResponse.EXCEPTION_TYPE.GENERIC;
        
        // The description is computed for every cause, whichever type is chosen.
        String description = Utils.getDescription(cause);
        
        // Checks run in a fixed order, so a cause that is both a connection and an authorization
        // failure is reported as CONNECTION. Reordering the branches changes the classification.
        if (Utils.isConnectionException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION; 
        } else if (VmwareUtils.isNotAuthorizedException(cause)) {
            type = DescribeExceptionResponse.EXCEPTION_TYPE.AUTHORIZATION;
        } else if(cause.getMessage() != null && cause.getMessage().contains("Session wasn't succesfully initialized...")){
            type = DescribeExceptionResponse.EXCEPTION_TYPE.PROXY_CONNECTION;
        }
        return new DescribeExceptionResponse(type, description);
    }

    @Override
    public void refresh(final RefreshRequest request)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // copyTo fills the VMware request with the generic request's shared fields and returns
            // it, and then the cast discovery item is set. A non-VMware discovery item fails the
            // cast with a ClassCastException that is not wrapped.
            RefreshDiscoveryItemRequest serviceRequest = request.copyTo(new RefreshDiscoveryItemRequest())
                    .setDiscoveryItem((VmwareDiscoveryItem) request.getDiscoveryItem());
            vmwareDiscoveryService.refresh(serviceRequest);
        } catch (VmwareDiscoveryServiceException e) {
        	throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshAll(final RefreshAllRequest request)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // Only the shared fields are copied; unlike the single-item refresh, no discovery item
            // is set.
            RefreshAllDiscoveryItemsRequest serviceRequest
                    = request.copyTo(new RefreshAllDiscoveryItemsRequest());
            vmwareDiscoveryService.refreshAll(serviceRequest);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        try {
            return vmwareDiscoveryService.refresh(storage);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervisorDiscoveryServiceException{
        try {
            // Only VMware model VMs are accepted; any other implementation is rejected with
            // FeatureNotSupportedException before the service is reached.
            if(!(virtualMachine instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)){
                throw new FeatureNotSupportedException();
            }
            return vmwareDiscoveryService.refresh((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) virtualMachine, stopListener);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refresh(Collection<SourceItem> sourceItems, StopListener stopListener) throws HypervisorDiscoveryServiceException{
        try {
            // Items are checked while they are collected, so one unsupported item aborts the whole
            // batch. For [vmA, vmB, datastoreX] the loop throws at the third item, and neither vmA
            // nor vmB is refreshed. An empty collection reaches the service as an empty list.
            List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine> vmList = new ArrayList<>();
            for(SourceItem vm : sourceItems){
                if(vm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
                    vmList.add((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) vm);
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
            vmwareDiscoveryService.refresh(vmList, stopListener);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean exists(VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // There is no instanceof check here, so the caller must pass a VMware model VM.
            // Another type throws ClassCastException rather than the declared exception.
            return vmwareDiscoveryService.exists((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public boolean isRunning(SourceItem sourceItem)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // As in exists, the source item must be a VMware model VM; the cast is not guarded.
            return vmwareDiscoveryService.isRunning((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) sourceItem);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * The discovery item must be a VmwareDiscoveryItem. Nothing is wrapped here, so whatever the
     * service throws reaches the caller unchanged.
     */
    @Override
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException
    {
        //forward call to service
        return vmwareDiscoveryService.canRemove((VmwareDiscoveryItem) discoveryItem);
    }

    @Override
    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException
    {
        try {
            List<TransporterHost> transporterHosts =
                    vmwareTransporterHostService.getTransportersByDi((VmwareDiscoveryItem) discoveryItem);
            // With no dependent transporters nothing blocks removal, so an empty check response
            // with canProceed true is returned.
            if (transporterHosts.isEmpty()) {
                return new OperationCheckResponse(Collections.emptyList(), null, true);
            }
            // Each transporter is checked in turn, and the first refusal is returned at once,
            // skipping the rest. If all allow removal, the last transporter's response is
            // returned. For hosts [t1, t2, t3] where t2 refuses, t2's response is returned and t3
            // is never checked.
            OperationCheckResponse result = null;
            for (TransporterHost th : transporterHosts) {
                result = transporterService.canRemove(
                        new CanRemoveTransporterRequest().setTransporterHost(th));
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
    public ListTransporterHostResponse getDependentAssignedTransporters(DiscoveryItem discoveryItem)
            throws HypervisorDiscoveryServiceException
    {
        return new ListTransporterHostResponse(Collections.<String>emptyList());
    }

    @Override
    public void remove(RemoveDiscoveryItemRequest request)
            throws HypervisorDiscoveryServiceException
    {
        // There is no try block here; the request's discovery item must be a VmwareDiscoveryItem.
        vmwareDiscoveryService.remove((VmwareDiscoveryItem) request.getDiscoveryItem());
    }

    @Override
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request)
        throws HypervisorDiscoveryServiceException
    {
        try {
            // The VMware request shares its simple name with the generic one, hence the fully
            // qualified types. The destroy type is always BOTH, whatever the caller asked for.
            com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest destroyVirtualMachineRequest
                    = new com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest()
                        .setVirtualMachine((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine)request.getVirtualMachine())
                        .setDestroyType(com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest.DESTROY_TYPE.BOTH);
            // Passes the caller's create-volatile-object-on-failure flag through unchanged.
            destroyVirtualMachineRequest.setCreateVolatileObjectOnFailure(request.isCreateVolatileObjectOnFailure());
            vmwareDiscoveryService.destroyVirtualMachine(destroyVirtualMachineRequest);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public VirtualHost refresh(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            // Only ESX hosts are supported; other VirtualHost implementations get
            // FeatureNotSupportedException.
            if(!(virtualHost instanceof EsxHost)){
                throw new FeatureNotSupportedException();
            }
            return vmwareDiscoveryService.refresh((EsxHost) virtualHost);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public String getDiFromVirtualHost(VirtualHost virtualHost) throws HypervisorDiscoveryServiceException {
        try {
            // The lookup runs inside the resolver's readAndReturn closure, where the host is
            // reattached before its discovery item is read. The item is returned as its vid string
            // from InventoryTypeService.toVid.
            return (String) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() {
                    // A non-ESX host fails this cast. Because the method catches Throwable, that
                    // failure also surfaces as HypervisorDiscoveryServiceException.
                    EsxHost host = (EsxHost) gr.reattach(virtualHost);
                    return (T) InventoryTypeService.toVid(host.getDiscoveryItem());
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster virtualCluster) throws HypervisorDiscoveryServiceException{
            Collection<? extends VirtualHost> collectionHost = null;

        try {
            // Non-Cluster implementations are rejected before the ESX host service is called; only
            // EsxHostServiceException is rewrapped here.
            if(!(virtualCluster instanceof Cluster)){
                throw new FeatureNotSupportedException();
            }
            collectionHost = esxHostService.getClusterContents((Cluster) virtualCluster);

        } catch (EsxHostServiceException esxHostServiceException) {
            throw new HypervisorDiscoveryServiceException(esxHostServiceException);
        }
        return collectionHost;
    }

    @Override
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException{
        try {
            // The generic request is passed as is, with no conversion to a VMware request type.
            vmwareDiscoveryService.changeVmPowerState(request);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void refreshVmPowerState(VirtualMachine virtualMachine)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // The VM must be a VMware model VM; the cast is not guarded by an instanceof check.
            vmwareDiscoveryService.refreshVmPowerState((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) virtualMachine);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts()
            throws HypervisorDiscoveryServiceException
    {
        try {
            return vmwareDiscoveryService.collectSupportInformationForHosts();
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request)
            throws HypervisorDiscoveryServiceException
    {
        try {
            return vmwareDiscoveryService.doVmSnapshotAction(request);
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // convertFrom adapts the service's list of VMware VMs to the generic
            // List<VirtualMachine> return type.
            return CollectionUtils.convertFrom(vmwareDiscoveryService.getVirtualMachines(request));
        } catch (VmwareDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public void destroyNetwork(final Identifiable targetLu, final String networkUuid)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // The request is prepared inside the resolver's readAndReturn closure, where the
            // target is reattached and its discovery item read. The plugin call happens
            // afterwards, outside the closure.
            DestroyNetworkRequest destroyNetworkRequest = (DestroyNetworkRequest)(gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) prepareDestroyNetworkRequest(targetLu, networkUuid);
                }
            }));
            
            // A new plugin instance is created on every call and nothing is cached. Any Exception,
            // including a plugin creation failure, is wrapped.
            EsxManagementService esxManagementService = getEsxManagementService();
            esxManagementService.destroyNetwork(destroyNetworkRequest);
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    @Override
    public HostInfo getHostInfoByVid(String vid) {
        return null;
    }

    @Override
    public boolean isUsedAsTemporaryVm(String vmName, String vmId){
        // Fetches the volatile objects for the VMware hypervisor type with the snapshot-VM and
        // discovery-item type constants, then matches vmId against each object id, ignoring case.
        // vmId "VM-7" matches object id "vm-7". vmId must be non-null whenever the list is
        // non-empty.
        List<VolatileObject> voList = volatileObjectService.getVolatileObjects(
                CommonConstants.HvType.VMWARE,
                VmwareConstants.TYPE.VMWARE_SNAPSHOT_VM,
                VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM);
        // A null or empty list means no match is possible, giving false.
        if (voList != null && !voList.isEmpty()){
             for(VolatileObject vo : voList){
                if (vmId.equalsIgnoreCase(vo.getObjectId()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUsedAsTemporaryStorage(String storageName, String storageId){
        // Same lookup as isUsedAsTemporaryVm but with the datastore type constant; storageId is
        // matched case-insensitively against each object id.
        List<VolatileObject> voList = volatileObjectService.getVolatileObjects(
                CommonConstants.HvType.VMWARE,
                VmwareConstants.TYPE.VMWARE_DATASTORE,
                VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM);
        if (voList != null && !voList.isEmpty()){
            for(VolatileObject vo : voList){
                if (storageId.equalsIgnoreCase(vo.getObjectId()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void refreshStorageDeviceMapping(DiscoveryItem discoveryItem){
        try {
            // Looks up the VMware storage snapshot integration and asks it to rescan the discovery
            // item's mapping. A failure in either the lookup or the scan is caught below.
            StorageSnapshotServiceIntegration integration = integrationLocatorService
                                                                .getIntegrations(StorageSnapshotServiceIntegration.class).get(CommonConstants.HvType.VMWARE);
            integration.scanMapping(discoveryItem);
        } catch (Throwable t){
            alerter.error(t);
        }

    }

    @Override
    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // Copies the service result into a new list so it can be returned with the wider
            // DiscoveryItem element type.
            return new ArrayList<DiscoveryItem>(vmwareDiscoveryItemService.getByProxyTransporter(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    public int countDiscoveryItemsViaProxyTransporter(TransporterHost proxyTransporter)
            throws HypervisorDiscoveryServiceException
    {
        try {
            // Counts stored VmwareDiscoveryItem instances whose proxyTransporterVid equals the
            // proxy transporter's vid from InventoryTypeService.toVid.
            return gr.getInstanceCount(
                    VmwareDiscoveryItem.class,
                    null,
                    "proxyTransporterVid",
                    InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Runs inside destroyNetwork's readAndReturn closure. targetLu must implement
     * DiscoveryItemAware and carry a VmwareDiscoveryItem, or the casts fail. The network
     * identifier passed in becomes the request's name.
     */
    private DestroyNetworkRequest prepareDestroyNetworkRequest(Identifiable targetLu, String networkName){
        targetLu = gr.reattach(targetLu);
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem)((DiscoveryItemAware)targetLu).getDiscoveryItem();

        // The helper converts the reattached target and its discovery item into the host
        // description that the plugin request carries.
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        return new DestroyNetworkRequest()
                .setHost(targetHostInfo)
                .setName(networkName);
    }

    private EsxManagementService getEsxManagementService()
            throws PluginServiceException
    {
        // Both alerters are wrapped in a fresh plugin log service for each plugin instance.
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        // createPluginInstance may throw PluginServiceException, which this method declares and
        // destroyNetwork wraps.
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        return plugin.getEsxManagementService();
    }
}
