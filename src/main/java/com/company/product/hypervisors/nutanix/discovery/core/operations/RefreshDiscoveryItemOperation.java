/*
 * Runs a full refresh of one Nutanix discovery item. run takes an exclusive lock, reattaches the
 * item, hands it to doRefresh and always releases the lock. A failed lock can be skipped silently;
 * anything else is wrapped in NutanixDiscoveryServiceException. doRefresh marks the item UPDATING
 * and reads each kind of object from Prism through one API client and one RefreshContext, passing
 * each to its service. For an existing item it then marks, filters and removes what was not found,
 * and runs ICT for Nutanix jobs. A failure or an unsupported version goes to report, which sends
 * the alarm either to the alarm list or to an alert on the item, and leaves the item INACCESSIBLE.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixCannotConnectAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixInvalidLoginAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.event.NutanixVersionNotSupportedAlarm;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverClusterRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverNetworkRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverStorageContainerRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverVmRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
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

import io.swagger.client.api.ClustersApi;
import io.swagger.client.api.HostsApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.Map;
import java.util.Set;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Nutanix discovery item under an exclusive lock: reads its clusters, storage containers, networks,
 * hosts and machines from Prism and stores them, then removes what Prism no longer holds and runs ICT.
 */
@Component("NutanixRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractNutanixDiscoveryOperation {

    @Autowired
    private NutanixDiscoveryItemService nutanixDiscoveryItemService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private StorageContainerService storageContainerService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private IctService ictService;
    @Autowired
    @Qualifier("NutanixMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;
    @Autowired
    @Qualifier("NutanixFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    @Qualifier("NutanixRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

    public void run(RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        // Stays null if lockExclusively throws, which is how the catch tells a failed lock from a
        // failed refresh.
        LockResult lock = null;
        NutanixDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("nutanix.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            // The refresh works on the instance gr.reattach returns, not on the request's own
            // object.
            doRefresh(gr.reattach(di), request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock that could not be had ends silently when the request allows skipping.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // Every other throwable, Errors included, is wrapped, and so is a failed lock when the
            // request did not ask to skip.
            throw new NutanixDiscoveryServiceException(t);
        } finally {
            // Runs on every path, including the silent return above, where lock is null.
            lockService.unlock(lock);
        }
    }

    /**
     * Never throws: a failure is reported and leaves the item inaccessible.
     */
    private void doRefresh(NutanixDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // One timestamp serves the whole pass: it goes into the RefreshContext and into the
        // marking step, so both see the same time.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        // Read before any work, so whether not-found items are removed follows the change status
        // at the start of the pass.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.starting", di.getName(), di.getHost(), di.getId());
            // Set before any API call, so the item shows UPDATING while Prism is being read.
            nutanixDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            ApiClient2 apiClient = NutanixUtils.createApiClient(di);
            // Every discover call below shares this context, which carries the item, the client
            // and the timestamp.
            RefreshContext context = new RefreshContext(di, apiClient, timestamp);

            for (GetDtoApplianceConfigurationClusterDTO cluster : new ClustersApi(apiClient).getClusters()) {
                // A cluster with no version passes. The first unsupported one stops the pass:
                // clusters discovered before it stay stored, and no removal or ICT runs.
                if (cluster.getVersion() != null && !NutanixUtils.isSupportedVersion(cluster.getVersion())) {
                    report(di, preferredErrorTarget, new NutanixVersionNotSupportedAlarm(di));
                    nutanixDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                    // Returns without reaching the catch, so only the version alarm is reported.
                    return;
                }
                // Clusters, containers and networks are stored before hosts and machines, and any
                // failure among them aborts the whole pass into the catch below.
                clusterService.discover(new DiscoverClusterRequest(context, cluster));
            }
            for (GetDtoApplianceConfigurationContainerDTO container : new StorageContainersApi(apiClient).getStorageContainers()) {
                storageContainerService.discover(new DiscoverStorageContainerRequest(context, container));
            }
            for (GetDtoAcropolisNetworkConfigDTO network : new NetworksApi(apiClient).getNetworks()) {
                networkService.discover(new DiscoverNetworkRequest(context, network));
            }
            // One host or machine that cannot be stored does not stop the others.
            for (GetDtoApplianceConfigurationNodeDTO host : new HostsApi(apiClient).getHosts()) {
                try {
                    // Only NutanixDiscoveryServiceException is caught per host; any other
                    // exception still aborts the pass.
                    hostService.discover(new DiscoverHostRequest(context, host));
                } catch (NutanixDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }
            for (NutanixCluster cluster : clusterService.getByDiscoveryItem(di)) {
                // Runs after the host loop, so it sees the hosts stored in this pass; the clusters
                // come from the store, not from Prism.
                clusterService.updateSocketAndCoreCountForCluster(cluster);
            }
            for (GetDtoUhuraVmConfigDTO vm : new VmsApi(apiClient).getVMs(true, true)) {
                try {
                    // Follows the same rule as for hosts: a failed machine is logged and the loop
                    // goes on.
                    virtualMachineService.discover(new DiscoverVmRequest(context, vm, false));
                } catch (NutanixDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }

            // Skipped while the item's creation is pending, so a first refresh never removes
            // anything.
            if (!isNew) {
                // Mark, filter and remove must run in this order on the same map.
                // filterRemoveListOperation returns nothing here, so removal reads that map after
                // filtering has run on it.
                Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(di, apiClient, timestamp);
                filterRemoveListOperation.run(plannedForRemoval);
                removeNotFoundItemsOperation.removeItems(di, plannedForRemoval);
                try {
                    // An ICT failure is only logged; the item still ends in state OK.
                    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                            CommonConstants.HvType.NUTANIX));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            nutanixDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.finished", di.getName());
        } catch (Throwable t) {
            alerter.error(t);
            // An authorization failure gives the invalid login alarm; any other failure gives the
            // cannot connect alarm.
            report(di, preferredErrorTarget, NutanixUtils.isNotAuthorizedException(t) ? new NutanixInvalidLoginAlarm(di)
                    : new NutanixCannotConnectAlarm(di));
            try {
                // Guarded on its own, so a failure to store the state is logged and doRefresh
                // still returns normally.
                nutanixDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * A failure goes to the alarms, or shows on the item itself when its creation or edit is pending.
     */
    private void report(NutanixDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            // With an alarm target, the alarm goes to the DISCOVERY source whatever the change
            // status. Otherwise the title is chosen as add when creation is pending, edit when
            // only changes are pending, and refresh in any other case, and the alarm's description
            // becomes the alert text.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "nutanix.event.di.cannot.add.title" : hasChanges ? "nutanix.event.di.cannot.edit.title"
                        : "nutanix.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            // A failure while reporting is only logged and never replaces the refresh error.
            alerter.error(e);
        }
    }
}
