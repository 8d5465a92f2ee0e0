/*
 * Runs the refresh of one discovery item and turns every failure into an alarm or an alert, plus
 * an inaccessible state. run takes the item's exclusive lock and hands a reattached item to
 * doRefresh. doRefresh checks the Hyper-V version, the cluster setting and uniqueness before it
 * writes anything. It then discovers the cluster, each host, and each host's switches and
 * machines, all with one shared start time. After all hosts are done, the items planned for
 * removal are filtered and removed, runIctOnAllJobs runs and the item is set to OK; run's finally
 * block always releases the lock.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervAccessDeniedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotConnectAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervHostHasClusterInfoAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervHostHasNoClusterInfoAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervVersionNotSupportedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.exception.DuplicateHypervHostException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervHostHasNoClusterInfoException;
import com.company.product.hypervisors.hyperv.discovery.core.exception.WrongHypervHostVersionException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.parse.HypervUniquenessDetector;
import com.company.product.hypervisors.hyperv.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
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
import com.company.product.utils.serialization.SerializationUtils;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.model.WmiObject;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.mscluster.MSCluster_Cluster;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.util.DeserializeContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Hyper-V discovery item under an exclusive lock: connects to its address, checks that the host or
 * cluster is not already added by another item, discovers the cluster, its hosts (or the single host), their
 * switches and machines, then marks what the servers no longer report and removes it.
 */
@Component("HypervRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private HypervDiscoveryItemService hypervDiscoveryItemService;
    @Autowired
    private HypervUniquenessDetector uniquenessDetector;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private MarkInventoryItemsOperation markInventoryItemsOperation;
    @Autowired
    @Qualifier("HypervFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;
    @Autowired
    private IctService ictService;

    /**
     * doRefresh catches every Throwable itself, so the catch here only sees a failure of the lock
     * or of the reattach.
     */
    public void run(RefreshDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
        LockResult lock = null;
        HypervDiscoveryItem di = request.getDiscoveryItem();
        try {
            // lock stays null if this throws, which is how the catch tells a lock failure from a
            // later one.
            lock = lockExclusively(di, LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            // doRefresh receives the result of gr.reattach, while the catch below reports against
            // the request's own item object.
            doRefresh(gr.reattach(di), request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // Only a lock failure on a request that allows skipping ends silently.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // Any other failure is reported and then rethrown wrapped, including a lock failure
            // when skipping is not allowed.
            report(di, request.getPreferredErrorTarget(), new EventError63(di, getDiTypeName(), Utils.getDescription(t)));
            // The state changes only while the lock is held, so a failed lock leaves the item's
            // state untouched.
            if (lock != null) {
                try {
                    hypervDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new HypervDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private static String getDiTypeName() {
        return Lang.get("name.hyperv.di");
    }

    private void doRefresh(HypervDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // One start time serves the whole refresh and is passed to the cluster, host and machine
        // discovery, to network discovery through the context, and to the mark step.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        try {
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.starting", di.getName(), di.getHost(), di.getId());
            // Marks the run as in progress before any remote call, so a slow connection already
            // shows UPDATING.
            hypervDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            HypervService hypervService = HypervUtils.createHypervService(di, di.getHost());
            HypervJavaConstants.HYPERV_VERSION version = hypervService.extractVersion();
            // An UNKNOWN version stops the refresh before anything is discovered, and toAlarm
            // turns this exception into the version alarm.
            if (version == HypervJavaConstants.HYPERV_VERSION.UNKNOWN) {
                throw new WrongHypervHostVersionException(hypervService.getHypervHostService().getHypervVersion().getVersionString());
            }

            boolean clusterMode = di.isClusterMode();
            boolean hasClusterInfo = HypervUtils.hasClusterInfo(hypervService);
            // A cluster item needs cluster information on the connected host, and toAlarm maps
            // this exception to the no-cluster alarm.
            if (clusterMode && !hasClusterInfo) {
                throw new HypervHostHasNoClusterInfoException(di.getHost());
            }
            // The flag stored on the item limits this warning to the first refresh that sees it.
            if (!clusterMode && hasClusterInfo && !di.getHostBelongsToClusterAlarmShowed()) {
                // A clustered node added as a single host works, but only its own machines are protected.
                alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new HypervHostHasClusterInfoAlarm(di));
                hypervDiscoveryItemService.setHostBelongsToClusterAlarmShowed(di, true);
            }

            // Checked before any discovery, so a duplicate host or cluster writes nothing. The
            // exception carries the existing item, which EventError64 names.
            UniquenessAssessmentResult uniqueness = uniquenessDetector.isHostOrClusterUnique(hypervService, di, clusterMode);
            if (uniqueness.getResult() == UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND) {
                throw new DuplicateHypervHostException(uniqueness.getExistingDi());
            }

            List<HypervService> hostServices = new ArrayList<>();
            List<Msvm_ComputerSystem> hostSystems = new ArrayList<>();
            HypervCluster cluster = null;
            // In cluster mode the connected host is only an entry point, and each node gets its
            // own service, named from the cluster's FQDN and the node's first Name value.
            if (clusterMode) {
                MSCluster_Cluster msCluster = HypervUtils.getCluster(hypervService);
                cluster = clusterService.discover(new ClusterDiscoveryRequest(di, hypervService, msCluster, startTime));
                for (Map<String, List<String>> node : nodes(hypervService)) {
                    String nodeName = HypervUtils.resolveHostName(msCluster.getFqdn(), node.get("Name").get(0));
                    hostServices.add(HypervUtils.createHypervService(di, nodeName));
                }
            } else {
                // For a single host, the connection already made is reused.
                hostServices.add(hypervService);
            }

            for (HypervService service : hostServices) {
                Msvm_ComputerSystem hostSystem = service.getHypervHostService().getHost();
                hostSystems.add(hostSystem);
                // The context starts without a host because the host is discovered with it, and
                // setHost then lets network discovery see that host.
                RefreshContext context = new RefreshContext(di, cluster, null, service, startTime);
                HypervHost host = hostService.discover(new HostDiscoveryRequest().setComputerSystem(hostSystem).setRefreshContext(context));
                context.setHost(host);
                // Switches and machines are queried over this node's own connection.
                DeserializeContext wmi = DeserializeContext.create(service.getConnection());
                for (Msvm_VirtualEthernetSwitchSettingData network : WmiObject.query(wmi, WmiObject.NAMESPACE_VIRTUALIZATION,
                        "SELECT * FROM Msvm_VirtualEthernetSwitchSettingData", Msvm_VirtualEthernetSwitchSettingData.class)) {
                    networkService.discover(new NetworkDiscoveryRequest().setNetwork(network).setRefreshContext(context));
                }
                // Only rows whose Caption is 'Virtual Machine' are taken, so the host's own
                // Msvm_ComputerSystem is not discovered as a machine.
                for (Msvm_ComputerSystem vm : WmiObject.query(wmi, WmiObject.NAMESPACE_VIRTUALIZATION,
                        "SELECT * FROM Msvm_ComputerSystem WHERE Caption='Virtual Machine'", Msvm_ComputerSystem.class)) {
                    try {
                        virtualMachineService.discover(new VmDiscoveryRequest(di, host, vm, startTime));
                    } catch (Throwable t) {
                        // One machine that cannot be read does not stop the discovery of the others.
                        alerter.error(t);
                    }
                }
            }

            // Runs only after every host is done, using the connected service and the start time.
            // It returns, per item type, the ids planned for removal.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(di, hypervService, startTime);
            // Errors in removal are only logged, so a failed removal still lets the item end OK.
            removeNotFound(di, plannedForRemoval);

            try {
                // A failure of this synchronous run is only logged and does not fail the refresh.
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.HYPERV));
            } catch (Throwable t) {
                alerter.error(t);
            }

            hypervDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            // Logs the number of host systems read: 1 for a single host, or the node count for a
            // cluster.
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.finished", di.getName(), hostSystems.size());
        } catch (Throwable t) {
            // doRefresh never throws: the failure becomes an alarm or an alert and the item turns inaccessible.
            alerter.error(t);
            try {
                // Reporting and setting the state each have their own catch, so a failed report
                // still lets the item turn inaccessible.
                report(di, preferredErrorTarget, toAlarm(di, t));
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                hypervDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * The nodes of the cluster the connected host belongs to.
     */
    private List<Map<String, List<String>>> nodes(HypervService service) throws Exception {
        List<Map<String, List<String>>> result = new ArrayList<>();
        for (org.w3c.dom.Element e : service.getConnection().query("root/MSCluster", "SELECT * FROM MSCluster_Node")) {
            // Each element's properties become a map from name to values, and the caller reads the
            // first Name value.
            result.add(intel.management.wsman.core.system.WsmanConnection.properties(e));
        }
        return result;
    }

    private void removeNotFound(HypervDiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            // The dump is logged only when some type has ids to remove.
            if (!isEmpty(plannedForRemoval)) {
                alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.removal.dump1",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }
            // filterRemoveListOperation runs on the map before removeItems receives it.
            filterRemoveListOperation.run(plannedForRemoval);
            removeNotFoundItemsOperation.removeItems(di, plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static boolean isEmpty(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // True when every set is null or empty, and also for a map without entries, since allMatch
        // on an empty stream is true. For example, {VM=[], Disk=null} is empty, while {VM=[7]} is
        // not.
        return plannedForRemoval.values().stream().allMatch(s -> s == null || s.isEmpty());
    }

    /**
     * The alarm that names the cause: a duplicate, no cluster, an unsupported version, a refused account, an
     * unreachable host, else the generic one.
     */
    private AbstractEvent toAlarm(HypervDiscoveryItem di, Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        // Walks from t down through its causes, so a specific exception wrapped at any depth wins
        // over the message and connection checks below. A wrapped DuplicateHypervHostException
        // yields EventError64 naming the existing item.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof DuplicateHypervHostException) {
                return new EventError64(di, getDiTypeName(), ((DuplicateHypervHostException) c).getExistingDi());
            } else if (c instanceof HypervHostHasNoClusterInfoException) {
                return new HypervHostHasNoClusterInfoAlarm(di, getDiTypeName());
            } else if (c instanceof WrongHypervHostVersionException) {
                return new HypervVersionNotSupportedAlarm(di, getDiTypeName());
            }
        }
        String message = rootCause.getMessage();
        // The message checks use only the root cause, and a message containing "(401)" means
        // access denied, which is tested before the connection test.
        if (message != null && message.contains("(401)")) {
            return new HypervAccessDeniedAlarm(di, getDiTypeName());
        } else if (Utils.isConnectionException(rootCause)) {
            return new HypervCannotConnectAlarm(di, getDiTypeName());
        }
        // Any other failure gets the generic event with the root cause's description.
        return new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
    }

    private void report(HypervDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            // The alert title follows the change status: CREATE_PENDING gives the cannot-add
            // title, CHANGE_PENDING the cannot-edit title, and NONE the cannot-refresh title.
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            // An alarm target raises the event as an alarm; otherwise the event's description
            // becomes an alert attached to the item.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "hyperv.event.di.cannot.add.title" : hasChanges ? "hyperv.event.di.cannot.edit.title"
                        : "hyperv.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            // Reporting never throws, so the callers still go on to set the state and rethrow.
            alerter.error(e);
        }
    }
}
