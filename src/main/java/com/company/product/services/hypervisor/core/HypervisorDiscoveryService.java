/*
 * Routes hypervisor work by type: getIntegration reads the hypervisor type of the given inventory
 * object and takes the matching HypervisorDiscoveryIntegration from the integration locator. Calls
 * that have no object loop over every registered integration instead. Source item refresh, locking
 * and state changes go to their own operation beans. A few methods read the inventory directly
 * through the generic resolver in read-only transactions. Two methods record and release volatile
 * entries for machines that jobs create, and both derive the parent identifier the same way.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHypervisorHostsResponse;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.ListTransporterHostResponse;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.core.exception.HypervisorVmIsRunningException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.core.operation.LockSourceItemForProcessingOperation;
import com.company.product.services.hypervisor.core.operation.ManageStateOperation;
import com.company.product.services.hypervisor.core.operation.RefreshSourceItemOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entry point of the discovery work on the hypervisors: each call goes to the discovery
 * integration of the item's hypervisor type, or to every integration for the calls that have no
 * item.
 */
@Service("hypervisorDiscoveryService")
public class HypervisorDiscoveryService implements TenantLifecycleAware {

    /**
     * Volatile object type that every hypervisor's volatile object integration handles as a plain
     * inventory object (no plugin data).
     */
    public static final String GENERIC_VOLATILE_OBJECT_TYPE = "GENERIC";

    /**
     * Used below to reattach a machine and to look up a transporter host by attribute.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    private ManageStateOperation manageStateOperation;
    @Autowired
    private LockSourceItemForProcessingOperation lockSourceItemForProcessingOperation;
    @Autowired
    private RefreshSourceItemOperation refreshSourceItemOperation;

    /**
     * Routes by the discovery item's hypervisor type; the integration's exceptions reach the
     * caller unchanged.
     */
    public void refresh(RefreshRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getDiscoveryItem()).refresh(request);
    }

    /**
     * Every hypervisor refreshes its discovery items; a failing one is logged and the others still
     * run.
     */
    public void refreshAll(RefreshAllRequest request) throws HypervisorDiscoveryServiceException {
        // Throwable is caught, so even an Error from one integration is only logged and the loop
        // goes on to the next.
        for (HypervisorDiscoveryIntegration integration : getIntegrations().getIntegrations()) {
            try {
                integration.refreshAll(request);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Unlike the other refresh overloads, this one picks no integration here and leaves the work
     * to the operation bean.
     */
    public void refresh(RefreshSourceItemsRequest request) throws HypervisorDiscoveryServiceException {
        refreshSourceItemOperation.refresh(request);
    }

    /**
     * The refreshed virtual machine, or null when the stop listener denies the refresh.
     */
    public VirtualMachine refresh(VirtualMachine vm, StopListener stopListener) throws HypervisorDiscoveryServiceException {
        return getIntegration(vm).refresh(vm, stopListener);
    }

    public VirtualHost refresh(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return getIntegration(host).refresh(host);
    }

    public Storage refresh(Storage storage) throws HypervisorDiscoveryServiceException {
        return getIntegration(storage).refresh(storage);
    }

    /**
     * Unlike refreshAll, nothing is caught here: the first failing integration ends the loop and
     * later ones are not refreshed.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervisorDiscoveryServiceException {
        for (HypervisorDiscoveryIntegration integration : getIntegrations().getIntegrations()) {
            integration.refreshOrphanedDiscoveryItems(reason);
        }
    }

    public boolean exists(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        return getIntegration(vm).exists(vm);
    }

    public boolean isRunning(SourceItem item) throws HypervisorDiscoveryServiceException {
        return getIntegration(item).isRunning(item);
    }

    /**
     * Each removal check is answered by the item's own integration; the returned response carries
     * the verdict.
     */
    public OperationCheckResponse canRemove(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return getIntegration(di).canRemove(di);
    }

    public OperationCheckResponse canRemoveDependentTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return getIntegration(di).canRemoveDependentTransporters(di);
    }

    public ListTransporterHostResponse getAssignedTransporters(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return getIntegration(di).getDependentAssignedTransporters(di);
    }

    public void remove(RemoveDiscoveryItemRequest request) throws HypervisorDiscoveryServiceException {
        getIntegration(request.getDiscoveryItem()).remove(request);
    }

    /**
     * A running machine is not destroyed: the caller powers it off first.
     */
    public void destroyVirtualMachine(DestroyVirtualMachineRequest request)
            throws HypervisorDiscoveryServiceException, HypervisorVmIsRunningException {
        SourceItem vm = request.getVirtualMachine();
        HypervisorDiscoveryIntegration integration = getIntegration(vm);
        // The same integration both answers isRunning and performs the destroy; a running machine
        // raises the exception with its name, and destroyVirtualMachine is then never called.
        if (integration.isRunning(vm)) {
            throw new HypervisorVmIsRunningException(Lang.get("services.discovery.vm.is.running", vm.getName()));
        }
        integration.destroyVirtualMachine(request);
    }

    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervisorDiscoveryServiceException {
        // Power changes and snapshot actions both route by the request's virtual machine rather
        // than by a discovery item.
        getIntegration(request.getVirtualMachine()).changeVmPowerState(request);
    }

    public DoVmSnapshotActionResponse doSnapshotAction(DoVmSnapshotActionRequest request) throws HypervisorDiscoveryServiceException {
        return getIntegration(request.getVirtualMachine()).doVmSnapshotAction(request);
    }

    /**
     * Picks the integration by the item's type, so each hypervisor describes the exception in its
     * own way.
     */
    public DescribeExceptionResponse describeException(Identifiable item, Throwable t) {
        return getIntegration(item).describeException(t);
    }

    /**
     * Locking goes through the operation bean, not through a type-specific integration.
     */
    public LockContainer lockSourceItemForProcessing(LockSourceItemForProcessingRequest request) throws HypervisorDiscoveryServiceException {
        return lockSourceItemForProcessingOperation.run(request);
    }

    /**
     * Alerts and progress are handled by ManageStateOperation in the same way for every hypervisor
     * type.
     */
    public void attachAlert(DiscoveryItem di, Alert alert) throws HypervisorDiscoveryServiceException {
        manageStateOperation.attachAlert(di, alert);
    }

    public void setProgress(DiscoveryItem di, Integer progress) throws HypervisorDiscoveryServiceException {
        manageStateOperation.setProgress(di, progress);
    }

    /**
     * The integration of the cluster's own type lists its hosts.
     */
    public Collection<? extends VirtualHost> getClusterContents(VirtualCluster cluster) throws HypervisorDiscoveryServiceException {
        return getIntegration(cluster).getClusterContents(cluster);
    }

    public String getDiVidFromHost(VirtualHost host) throws HypervisorDiscoveryServiceException {
        return getIntegration(host).getDiFromVirtualHost(host);
    }

    /**
     * The addresses the hypervisor last reported for the machine; empty when it reported none.
     */
    @Transactional(readOnly = true)
    public List<String> getIpAddresses(VirtualMachine vm) {
        // reattach gives a managed instance, so the address collection can be read inside this
        // read-only transaction; the copy keeps callers from changing the entity's own list.
        VirtualMachine attached = gr.reattach(vm);
        return attached.getIpAddresses() == null ? new ArrayList<>() : new ArrayList<>(attached.getIpAddresses());
    }

    /**
     * A disk seen on a transporter's own virtual machine is a disk of another machine that the
     * transporter has hot-added for processing.
     */
    @Transactional(readOnly = true)
    public boolean isUsedInHotAdd(VirtualMachine vm, VmVirtualDisk vdisk) {
        // The answer rests on the machine alone: it is true when some TransporterHost has this
        // machine's vid in vmVid, and false when the lookup returns null.
        return gr.getSingleByAttribute(TransporterHost.class, null, "vmVid", InventoryTypeService.toVid(vm)) != null;
    }

    /**
     * The hosts of every hypervisor, for the support bundle. A hypervisor that fails is logged and
     * left out.
     */
    public CollectSupportInformationForHypervisorHostsResponse collectSupportInformationForHypervisorHosts() {
        IntegrationHolder<HypervisorDiscoveryIntegration> integrations = getIntegrations();
        // A type whose response or host list is null is left out of the map, not mapped to an
        // empty list.
        Map<CommonConstants.HvType, List<HostInfo>> hostInfo = new HashMap<>();
        // Walks the keys rather than the integrations, so each result can be stored under its
        // hypervisor type.
        for (Enum key : integrations.getIntegrationKeys()) {
            try {
                CollectSupportInformationForHostsResponse response = integrations.get(key).collectSupportInformationForHosts();
                if (response != null && response.getHostInfoList() != null) {
                    // If the key were not an HvType, the cast failure would be caught below and
                    // logged like any other failure.
                    hostInfo.put((CommonConstants.HvType) key, response.getHostInfoList());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // A response is always returned, with an empty map when every integration failed or had
        // nothing to report.
        return new CollectSupportInformationForHypervisorHostsResponse(hostInfo);
    }

    public List<DiscoveryItem> getDiscoveryItemsUsingTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        // Lists from all integrations are joined in integration order; an item returned by two
        // integrations would appear twice.
        List<DiscoveryItem> result = new ArrayList<>();
        for (HypervisorDiscoveryIntegration integration : getIntegrations().getIntegrations()) {
            result.addAll(integration.getDiscoveryItemsUsingTransporter(th));
        }
        return result;
    }

    public List<DiscoveryItem> getDiscoveryItemsViaProxyTransporter(TransporterHost th) throws HypervisorDiscoveryServiceException {
        List<DiscoveryItem> result = new ArrayList<>();
        for (HypervisorDiscoveryIntegration integration : getIntegrations().getIntegrations()) {
            result.addAll(integration.getDiscoveryItemsViaProxyTransporter(th));
        }
        return result;
    }

    /**
     * Adds up each integration's count without loading the items; one failing integration aborts
     * the whole count.
     */
    public int getDiscoveryItemsViaProxyTransporterCount(TransporterHost th) throws HypervisorDiscoveryServiceException {
        int count = 0;
        for (HypervisorDiscoveryIntegration integration : getIntegrations().getIntegrations()) {
            count += integration.countDiscoveryItemsViaProxyTransporter(th);
        }
        return count;
    }

    /**
     * Drops the storage device mappings of the discovery item, where its hypervisor has storage
     * snapshots.
     */
    public void removeStorageDeviceMapping(DiscoveryItem di) {
        // Storage snapshot integrations are keyed by hypervisor type as well; a type without one
        // is skipped without any message.
        CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromInstance(di).getHvType();
        IntegrationHolder<StorageSnapshotServiceIntegration> integrations = integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class);
        if (integrations.exists(hvType)) {
            integrations.get(hvType).removeMapping(di);
        }
    }

    /**
     * Records a machine created by a job, so it is removed later if the job cannot finish with it.
     * The machine's parent in the inventory is recorded as its parent.
     */
    public void createVirtualMachineVolatileObject(SourceItem vm) throws VolatileObjectServiceException {
        // The machine's id becomes the object identifier and its name the object name; a machine
        // with id 42 under a parent with id 7 is recorded as "42" with parent "7".
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(vm);
        Hierarchical parent = vm.getParent();
        TypeInfo parentType = InventoryTypeService.getTypeInfoFromInstance(parent);
        volatileObjectService.create(new ReportObjectCreatedRequest()
                .setHvType(typeInfo.getHvType())
                .setIntegrationObjectType(GENERIC_VOLATILE_OBJECT_TYPE)
                .setObjectType(typeInfo)
                .setObjectIdentifier(String.valueOf(vm.getId()))
                .setObjectName(vm.getName())
                .setParentType(parentType)
                .setParentIdentifier(getIdentifier(parentType, parent)));
    }

    /**
     * Forgets the volatile object recorded for the machine, once it is removed or kept for good.
     */
    public void reportRemovalVirtualMachineVolatileObject(SourceItem vm) throws VolatileObjectServiceException {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(vm);
        Hierarchical parent = vm.getParent();
        TypeInfo parentType = InventoryTypeService.getTypeInfoFromInstance(parent);
        // The type, identifier and parent fields are set exactly as in
        // createVirtualMachineVolatileObject, so this request describes the entry created there;
        // the name is not sent.
        volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
                .setHvType(typeInfo.getHvType())
                .setIntegrationObjectType(GENERIC_VOLATILE_OBJECT_TYPE)
                .setObjectType(typeInfo)
                .setObjectIdentifier(String.valueOf(vm.getId()))
                .setParentType(parentType)
                .setParentIdentifier(getIdentifier(parentType, parent)));
    }

    /**
     * Null when the parent type is unknown or the parent is not Identifiable; otherwise the
     * parent's id as text, such as "7".
     */
    private static String getIdentifier(TypeInfo parentType, Hierarchical parent) {
        return parentType == null || !(parent instanceof Identifiable) ? null : String.valueOf(((Identifiable) parent).getId());
    }

    private IntegrationHolder<HypervisorDiscoveryIntegration> getIntegrations() {
        return integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class);
    }

    /**
     * Every per-item method above depends on this lookup of the hypervisor type from the object's
     * inventory type info.
     */
    private HypervisorDiscoveryIntegration getIntegration(Object item) {
        return getIntegrations().get(InventoryTypeService.getTypeInfoFromInstance(item).getHvType());
    }
}
