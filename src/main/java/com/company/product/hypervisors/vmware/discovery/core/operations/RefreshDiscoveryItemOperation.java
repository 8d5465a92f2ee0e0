/*
 * Runs a full discovery pass for one VMware item. run takes the item's exclusive lock and reports
 * lock failures. doRefresh opens a service instance, checks that no other item holds the server,
 * stores the vCenter when there is one and walks the folder tree; each datacenter gets its own
 * context, which shares folders, found hosts, tags and the standalone-host merge map with the root
 * context. An update pass then marks, filters and removes inventory that was not seen and reruns
 * ICT, while a new item skips this. Failures become an alarm or an alert on the item and leave it
 * inaccessible, and the service instance is always closed.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.call.DiscoveryRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareCannotConnectAlarm;
import com.company.product.hypervisors.vmware.discovery.core.event.VmwareInvalidLoginAlarm;
import com.company.product.hypervisors.vmware.discovery.core.merge.StandaloneEsxHostMerger;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;
import com.company.product.hypervisors.vmware.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.vmware.discovery.core.parse.VmwareUniquenessDetector;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one VMware discovery item under an exclusive lock: walks the inventory of its vCenter or
 * host (folders, datacenters, clusters, hosts, pools, datastores, networks, machines and tags),
 * stores what it finds, then removes what the server no longer holds and runs ICT.
 */
@Component("VmwareRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;
    @Autowired
    private VmwareUniquenessDetector uniquenessDetector;
    @Autowired
    private StandaloneEsxHostMerger standaloneEsxHostMerger;
    @Autowired
    private TagService tagService;
    @Autowired
    private IctService ictService;
    /**
     * These three are used only when updating an existing item, in the order mark, filter, remove.
     */
    @Autowired
    @Qualifier("VmwareMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;
    @Autowired
    @Qualifier("VmwareFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    @Qualifier("VmwareRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

    public void run(RefreshDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        // Stays null when lockExclusively itself throws, which is how the skip case tells a lock
        // failure from a later one.
        LockResult lock = null;
        VmwareDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("vmware.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            // Since doRefresh reports its own failures, the catch below deals with errors around
            // it, chiefly from locking.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock that could not be had ends silently when the request allows skipping.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // Raising the alarm is guarded, so its own failure is only logged and the original
            // error is still rethrown wrapped.
            try {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, new EventError63(di, getDiTypeName(), Utils.getDescription(t)));
            } catch (Exception e) {
                alerter.error(e);
            }
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            // Runs on every path, including the skip return and when lock is null.
            lockService.unlock(lock);
        }
    }

    private static String getDiTypeName() {
        return Lang.get("name.vmware.di");
    }

    /**
     * Never throws: a failure is reported and leaves the item inaccessible.
     */
    private void doRefresh(VmwareDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // One instant for the whole pass, handed to every datacenter context and to the mark step.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        // Read from the item as passed, before reattaching; true while its creation is pending. It
        // decides the context type, the vCenter store flag and whether the removal step runs.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        ServiceInstance si = null;
        try {
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.starting", di.getName(), di.getHost(), di.getId());
            vmwareDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            // the new status dropped the alert the item had
            di = gr.reattach(di);

            si = VmwareUtils.createServiceInstance(gr, di);
            // Checked before anything is stored, so a server already held by another item leaves
            // the inventory untouched and reaches handleFailure as a duplicate.
            UniquenessAssessmentResult uniqueness = uniquenessDetector.isVcOrEsxUnique(si, di);
            if (UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND.equals(uniqueness.getResult())) {
                throw new DuplicateDiscoveryItemException(uniqueness.getExistingDi());
            }

            // vCenter mode when the lowercased full name contains any of the fingerprints;
            // otherwise the server is treated as a standalone host and no vCenter is stored.
            boolean inVcMode = StringUtils.containsAny(si.getAboutInfo().getFullName().toLowerCase(), VmwareConstants.VC_FINGERPRINTS);
            VirtualCenter vc = inVcMode ? virtualCenterService.store(si, di, !isNew) : null;
            // Tags are skipped for a standalone host and when the item's settings say so.
            boolean skipTags = vc == null || isSkipTagDiscovery(di);
            Map<String, Folder> rootFolders = new HashMap<>();
            // rootFolders is shared with every datacenter context created from this one.
            DiscoveryContext rootContext = isNew
                    ? new DiscoveryContext(vc, di, rootFolders, new HashSet<>(), new HashMap<>(), skipTags)
                    : new UpdateDiscoveryContext(vc, di, rootFolders, skipTags);
            if (!skipTags) {
                // Runs before the walk, so the tags in the root context can be handed to each
                // datacenter context.
                tagService.discoverTags(rootContext);
            }
            // Starts at the root folder with no parent folder.
            walkRoot(si, rootContext, null, si.getRootFolder(), uniqueness.getStandaloneEsxToMergeMap(), isNew, skipTags, timestamp);

            // The editions are set after the walk and saved together with the item.
            di.setLicenseEditions(collectLicenseEditions(si));
            gr.save(di);

            if (!isNew) {
                // Only on update: items not seen in this pass are planned for removal, the plan is
                // filtered, and then the items are removed.
                Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(si, di, timestamp);
                filterRemoveListOperation.run(plannedForRemoval);
                removeNotFoundItemsOperation.removeItems(di, plannedForRemoval);
                try {
                    // Runs synchronously; a failure is logged and does not fail the refresh.
                    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                            CommonConstants.HvType.VMWARE));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Reached only when every step above succeeded.
            vmwareDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.finished", di.getName());
        } catch (Throwable t) {
            alerter.error(t);
            // Each recovery step has its own catch, so a failing report still lets the item be
            // marked inaccessible.
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                vmwareDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        } finally {
            // si is null when the failure came before the connection was made.
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Folders at the root of a vCenter hold datacenters and further folders.
     */
    private void walkRoot(ServiceInstance si, DiscoveryContext rootContext, Folder parent, com.vmware.vim25.mo.Folder vmwareFolder,
            Map<String, EsxMergeInfo> mergeMap, boolean isNew, boolean skipTags, DateTime timestamp) throws Exception {
        // Datacenters may sit at any depth of root folders; other kinds of child are ignored.
        for (ManagedEntity child : vmwareFolder.getChildEntity()) {
            if (child instanceof com.vmware.vim25.mo.Datacenter) {
                walkDatacenter(si, rootContext, parent, (com.vmware.vim25.mo.Datacenter) child, mergeMap, isNew, skipTags, timestamp);
            } else if (child instanceof com.vmware.vim25.mo.Folder) {
                // Folders are stored only in vCenter mode; without a vCenter the walk still
                // descends, with a null parent.
                Folder folder = rootContext.getVirtualCenter() == null ? null
                        : folderService.store(rootContext, parent, (com.vmware.vim25.mo.Folder) child, VmwareConstants.FOLDER_TYPE.DATACENTER);
                walkRoot(si, rootContext, folder, (com.vmware.vim25.mo.Folder) child, mergeMap, isNew, skipTags, timestamp);
            }
        }
    }

    /**
     * Datastores and networks go first, so hosts and machines can refer to them.
     */
    private void walkDatacenter(ServiceInstance si, DiscoveryContext rootContext, Folder parent, com.vmware.vim25.mo.Datacenter vmwareDc,
            Map<String, EsxMergeInfo> mergeMap, boolean isNew, boolean skipTags, DateTime timestamp) throws Exception {
        // Created before the datacenter exists and given it once stored, since storing the
        // datacenter itself takes the context.
        DiscoveryContext context = createContext(rootContext, null, mergeMap, isNew, skipTags, timestamp);
        Datacenter dc = datacenterService.store(context, parent, vmwareDc);
        context.setDatacenter(dc);

        walkDatastores(context, null, vmwareDc.getDatastoreFolder());
        for (com.vmware.vim25.mo.Network network : vmwareDc.getNetworks()) {
            networkService.store(context, network);
        }
        // Hosts, clusters and pools are stored before the machine folder is walked.
        walkHosts(context, null, vmwareDc.getHostFolder());
        walkVms(context, null, vmwareDc.getVmFolder());
    }

    /**
     * Every datacenter gets fresh maps of its own, while folders, found hosts, tags and the merge
     * map are shared with the root. The two constructors take the tags and the merge map in
     * opposite order, so check each call when changing either.
     */
    private DiscoveryContext createContext(DiscoveryContext rootContext, Datacenter dc, Map<String, EsxMergeInfo> mergeMap, boolean isNew,
            boolean skipTags, DateTime timestamp) {
        if (isNew) {
            return new DiscoveryContext(dc, rootContext.getVirtualCenter(), rootContext.getDi(), rootContext.getFolders(), new HashMap<>(),
                    new HashMap<>(), rootContext.getFoundEsxHosts(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                    mergeMap, rootContext.getTags(), skipTags, timestamp);
        }
        return new UpdateDiscoveryContext(dc, rootContext.getVirtualCenter(), rootContext.getDi(), rootContext.getFolders(), new HashMap<>(),
                new HashMap<>(), rootContext.getFoundEsxHosts(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                rootContext.getTags(), mergeMap, skipTags, timestamp);
    }

    private void walkDatastores(DiscoveryContext context, DatastoreCluster datastoreCluster, com.vmware.vim25.mo.Folder folder) throws Exception {
        if (folder == null) {
            return;
        }
        for (ManagedEntity child : folder.getChildEntity()) {
            // StoragePod is checked before Folder because a storage pod is itself a folder; its
            // datastores are stored under it, and it is refreshed once its children exist.
            if (child instanceof StoragePod) {
                DatastoreCluster dsc = datastoreClusterService.store(context, (StoragePod) child);
                walkDatastores(context, dsc, (StoragePod) child);
                datastoreClusterService.refresh(dsc);
            } else if (child instanceof com.vmware.vim25.mo.Folder) {
                // A plain folder passes on the enclosing datastore cluster, or null outside one.
                walkDatastores(context, datastoreCluster, (com.vmware.vim25.mo.Folder) child);
            } else if (child instanceof com.vmware.vim25.mo.Datastore) {
                datastoreService.store(context, datastoreCluster, (com.vmware.vim25.mo.Datastore) child);
            }
        }
    }

    /**
     * A cluster comes before ComputeResource, since a cluster is also one.
     */
    private void walkHosts(DiscoveryContext context, Folder parent, com.vmware.vim25.mo.Folder folder) throws Exception {
        if (folder == null) {
            return;
        }
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof ClusterComputeResource) {
                ClusterComputeResource vmwareCluster = (ClusterComputeResource) child;
                Cluster cluster = clusterService.store(context, parent, vmwareCluster);
                // Indexed in the context by managed object id, for later lookups within this
                // datacenter.
                context.getClusters().put(cluster.getMorId(), cluster);
                for (HostSystem host : vmwareCluster.getHosts()) {
                    storeHost(context, cluster, parent, host);
                }
                storePools(context, cluster, null, vmwareCluster.getResourcePool());
            } else if (child instanceof ComputeResource) {
                ComputeResource computeResource = (ComputeResource) child;
                EsxHost host = null;
                // A standalone compute resource; its pools are linked to the last host stored, or
                // to null if it has no host.
                for (HostSystem hostSystem : computeResource.getHosts()) {
                    host = storeHost(context, null, parent, hostSystem);
                }
                // Cluster pools get no host, and host pools get no cluster.
                storePools(context, null, host, computeResource.getResourcePool());
            } else if (child instanceof com.vmware.vim25.mo.Folder) {
                Folder folderOfHosts = folderService.store(context, parent, (com.vmware.vim25.mo.Folder) child, VmwareConstants.FOLDER_TYPE.HOST);
                walkHosts(context, folderOfHosts, (com.vmware.vim25.mo.Folder) child);
            }
        }
    }

    /**
     * A standalone host of another item that this vCenter now manages is merged first.
     */
    private EsxHost storeHost(DiscoveryContext context, Cluster cluster, Folder folder, HostSystem hostSystem) throws Exception {
        String morId = hostSystem.getMOR().getValue();
        // Only when the context has a merge map and names this host; a failed merge is logged and
        // the host is still stored.
        if (context.getEsxHostsToMerge() != null && context.shouldStandaloneEsxBeMerged(morId)) {
            try {
                standaloneEsxHostMerger.merge(context.getEsxHostsToMerge().get(morId), cluster, folder, context);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        return esxHostService.store(context, cluster, folder, hostSystem);
    }

    /**
     * The root pool of a cluster or host is not stored; its children are.
     */
    private void storePools(DiscoveryContext context, Cluster cluster, EsxHost host, com.vmware.vim25.mo.ResourcePool rootPool) throws Exception {
        if (rootPool == null) {
            return;
        }
        for (com.vmware.vim25.mo.ResourcePool pool : rootPool.getResourcePools()) {
            // Each top-level pool is stored with no parent pool.
            resourcePoolService.store(context, null, cluster, host, pool);
        }
    }

    private void walkVms(DiscoveryContext context, Folder parent, com.vmware.vim25.mo.Folder folder) throws Exception {
        if (folder == null) {
            return;
        }
        for (ManagedEntity child : folder.getChildEntity()) {
            if (child instanceof com.vmware.vim25.mo.VirtualMachine) {
                try {
                    virtualMachineService.discover(new DiscoveryRequest((com.vmware.vim25.mo.VirtualMachine) child, context));
                } catch (Throwable t) {
                    // One machine that cannot be read does not stop the others.
                    alerter.error(t);
                }
            } else if (child instanceof com.vmware.vim25.mo.Folder) {
                // Machine folders are stored with type VM, as host folders above are with type
                // HOST.
                Folder folderOfVms = folderService.store(context, parent, (com.vmware.vim25.mo.Folder) child, VmwareConstants.FOLDER_TYPE.VM);
                walkVms(context, folderOfVms, (com.vmware.vim25.mo.Folder) child);
            }
        }
    }

    /**
     * The product line of the server, which tells the free edition of a host apart.
     */
    private static List<String> collectLicenseEditions(ServiceInstance si) {
        // Holds the product line id alone, or nothing when the server reports none, giving a list
        // of at most one edition.
        Set<String> editions = new LinkedHashSet<>();
        String productLineId = si.getAboutInfo().getProductLineId();
        if (productLineId != null) {
            editions.add(productLineId);
        }
        return new ArrayList<>(editions);
    }

    /**
     * Turns the root cause into the alarm that tells it best; a failed add removes what it stored.
     */
    private void handleFailure(VmwareDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException)
            throws Exception {
        // Read from the item's state info: isNew picks the add title; otherwise hasChanges picks
        // edit over refresh.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        // The checks run on the root cause in order: duplicate, not authorized, connection, then a
        // generic error with its description.
        Throwable rootCause = Utils.getRootCause(originalException);
        AbstractEvent alarm;
        if (rootCause instanceof DuplicateDiscoveryItemException) {
            alarm = new EventError64(di, getDiTypeName(), ((DuplicateDiscoveryItemException) rootCause).getExistingDi());
        } else if (VmwareUtils.isNotAuthorizedException(rootCause)) {
            alarm = new VmwareInvalidLoginAlarm(di, getDiTypeName());
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new VmwareCannotConnectAlarm(di, getDiTypeName());
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }
        // Either an alarm is raised, or the same description is attached to the item as an alert
        // titled by whether this was an add, an edit or a refresh.
        if (preferredErrorTarget.isAlarm()) {
            alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
        } else {
            hypervisorDiscoveryService.attachAlert(di, new Alert(0L,
                    Lang.get(isNew ? "vmware.event.di.cannot.add.title"
                            : hasChanges ? "vmware.event.di.cannot.edit.title" : "vmware.event.di.cannot.refresh.title"),
                    alarm.getDescription()));
        }
    }

    /**
     * The vCenter or host of the item is already held by another item.
     */
    private static class DuplicateDiscoveryItemException extends Exception {
        /**
         * Transient because exceptions are serializable and the entity need not be; the message
         * carries the entity's name, or null when there is no entity.
         */
        private final transient VmwareDiscoveryItem existingDi;

        DuplicateDiscoveryItemException(VmwareDiscoveryItem existingDi) {
            super(Lang.get("vmware.services.discovery.duplicate", existingDi == null ? null : existingDi.getName()));
            this.existingDi = existingDi;
        }

        VmwareDiscoveryItem getExistingDi() {
            return existingDi;
        }
    }
}
