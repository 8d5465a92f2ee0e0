/*
 * Refresh runs as a lock-and-release wrapper around a single pass that reads everything vCloud
 * lists for one item and stores it. A DiscoveryContext built after the director is stored collects
 * every saved entity. Later store calls and the marking step read it, so the store order matters:
 * datacenters must exist before their storage profiles, networks and vApps. The item moves from
 * UPDATING to OK on success or to INACCESSIBLE on any failure. The failure is turned into an alarm
 * or an attached alert, depending on the request. Removal of items vCloud no longer lists, and the
 * ICT run, happen only for items whose creation is not pending.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcenterCannotConnectAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcenterDiscoveryInvalidAuthAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudCannotConnectAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConnectionRefusedAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudConnectionTimeoutAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.event.VcloudDiscoveryInvalidAuthAlarm;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.vcloud.discovery.core.parse.VcloudUniquenessDetector;
import com.company.product.hypervisors.vcloud.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vcloud.discovery.core.services.HostService;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.StorageProfileService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDiscoveryItemService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DuplicateVcloudException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.libs.vcloud.model.DatastoreRecord;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.model.OrgRecord;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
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
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one vCloud discovery item under an exclusive lock: stores the director and checks its vCenters, then the
 * organizations, hosts, datastores, virtual datacenters with their storage profiles and networks, and the vApps with
 * their machines; then removes what vCloud no longer lists and runs ICT.
 */
@Component("VcloudRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	@Autowired
	private VcloudDiscoveryItemService vcloudDiscoveryItemService;
	@Autowired
	private VcloudUniquenessDetector uniquenessDetector;
	@Autowired
	private VcloudDirectorService vcloudDirectorService;
	@Autowired
	private VirtualCenterService virtualCenterService;
	@Autowired
	private OrganizationService organizationService;
	@Autowired
	private HostService hostService;
	@Autowired
	private DatastoreService datastoreService;
	@Autowired
	private VirtualDatacenterService virtualDatacenterService;
	@Autowired
	private StorageProfileService storageProfileService;
	@Autowired
	private VappService vappService;
	@Autowired
	private IctService ictService;
	/**
	 * These three run in this order in doRefresh and share one map of items planned for removal:
	 * mark fills it, filter changes it, remove acts on it.
	 */
	@Autowired
	private MarkInventoryItemsOperation markInventoryItemsOperation;
	@Autowired
	private FilterRemoveListOperation filterRemoveListOperation;
	@Autowired
	private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

	/**
	 * doRefresh catches its own errors, so the catch here is reached by a failure to take the lock
	 * or by an error in doRefresh before its own try block.
	 */
	public void run(RefreshDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
		// Stays null when lockExclusively throws; the catch uses that to tell a lock failure from
		// a later one.
		LockResult lock = null;
		VcloudDiscoveryItem di = request.getDiscoveryItem();
		try {
			lock = lockExclusively(di, LockOwner.create(Lang.get("vcloud.services.discovery.item.lock.discovery")),
					LockingConstants.LOCK_REASON.REFRESH);
			doRefresh(di, request.getVcenterItems(), request.getPreferredErrorTarget());
		} catch (Throwable t) {
			// A lock that could not be had ends silently when the request allows skipping.
			if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
				return;
			}
			try {
				// An error while raising the alarm is only logged, so the wrapped exception below
				// is still thrown.
				alerter.alarmError(EventConstants.SOURCE.DISCOVERY, new EventError63(di, getDiTypeName(), Utils.getDescription(t)));
			} catch (Exception e) {
				alerter.error(e);
			}
			throw new VcloudDiscoveryServiceException(t);
		} finally {
			// Runs on every path, including the silent return for a skipped lock, when lock is
			// still null.
			lockService.unlock(lock);
		}
	}

	/**
	 * Localized name of the item type, put into every alarm and alert title.
	 */
	private static String getDiTypeName() {
		return Lang.get("name.vcloud.di");
	}

	/**
	 * Never throws: a failure is reported and leaves the item inaccessible.
	 */
	private void doRefresh(VcloudDiscoveryItem di, List<VirtualCenterDiscoveryItem> vCenterItems, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
		// Taken once, before any work, so the vCenter check and the marking step share the same
		// timestamp.
		DateTime timestamp = DatetimeUtils.getCurrentDatetime();
		// Read from the item as passed in, before reattach; true while its creation is pending. A
		// new item skips removal and ICT, and the director store gets the negation.
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		VcloudService vCloudService = null;
		try {
			// The local di is replaced, so the failure handling in the catch works on the
			// reattached item when reattach succeeded.
			di = gr.reattach(di);
			alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.starting", di.getName(), di.getHost(), di.getId());
			// Set before any remote call; the item ends as OK below or as INACCESSIBLE in the
			// catch.
			vcloudDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

			// Checked before connecting; the exception carries the existing item, and
			// handleFailure turns it into EventError64 naming that item.
			UniquenessAssessmentResult uniqueness = uniquenessDetector.isVcloudUnique(di);
			if (UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND.equals(uniqueness.getResult())) {
				throw new DuplicateVcloudException(uniqueness.getExistingDi());
			}

			// Assigned only on success, so the finally block closes it only when it exists.
			vCloudService = VcloudUtils.createVcloudService(di);
			VcloudDirector vcloudDirector = vcloudDirectorService.store(di, vCloudService.getApiVersion(), !isNew);
			DiscoveryContext context = new DiscoveryContext(di, vcloudDirector);
			// The request may carry no vCenter items; then only those already stored are checked.
			if (vCenterItems != null) {
				virtualCenterService.storeVirtualCenterDiscoveryItems(vCenterItems, context);
			}
			// Fills the context's vCenter map, which the vApps read later when they look up their
			// machines' vCenters.
			checkVirtualCenters(di, context, vCloudService.getVirtualCenterUuids(), timestamp);

			for (OrgRecord rec : vCloudService.getOrgs()) {
				Organization org = organizationService.store(rec, context);
				// Keyed by the database id as a string, as the other context maps are.
				context.getOrganizations().put(org.getId().toString(), org);
			}
			for (HostRecord rec : vCloudService.getHosts()) {
				hostService.store(rec, context);
			}
			for (DatastoreRecord rec : vCloudService.getDatastores()) {
				datastoreService.store(rec, context);
			}
			// Datacenters are stored before the storage profiles, networks and vApps below,
			// because those look their datacenter up and skip the record when it is not stored.
			for (VdcRecord rec : vCloudService.getVdcs()) {
				virtualDatacenterService.store(rec, context);
			}
			for (VdcRecord rec : vCloudService.getVdcStorageProfiles()) {
				storageProfileService.store(rec, context);
			}
			for (VdcRecord rec : vCloudService.getVdcNetworks()) {
				virtualDatacenterService.storeVdcNetwork(rec, context);
			}
			// vApps come last: they need the datacenters, vCenters and storage profiles stored
			// above.
			for (VAppRecord rec : vCloudService.getVapps()) {
				try {
					vappService.store(rec, vCloudService.getVAppDetails(rec), context);
				} catch (Throwable t) {
					// One vApp that cannot be read does not stop the others.
					alerter.error(t);
				}
			}

			if (!isNew) {
				// Runs only for an existing item; a new item has nothing stored earlier that could
				// have gone away.
				Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run(context, di, timestamp);
				filterRemoveListOperation.run(plannedForRemoval);
				removeNotFoundItemsOperation.run(plannedForRemoval);
				try {
					// An ICT failure is logged and does not make the refresh fail.
					ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
							CommonConstants.HvType.VCLOUD));
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			// Reached only when every step above succeeded.
			vcloudDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
			alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.finished", di.getName());
		} catch (Throwable t) {
			alerter.error(t);
			try {
				handleFailure(di, preferredErrorTarget, t);
			} catch (Throwable t1) {
				alerter.error(t1);
			}
			try {
				vcloudDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
			} catch (Throwable t1) {
				alerter.error(t1);
			}
		} finally {
			// Closed on success and failure alike; an error while closing is logged, not thrown.
			if (vCloudService != null) {
				try {
					vCloudService.close();
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		}
	}

	/**
	 * Keeps the enabled vCenters the director still lists and tries a session with each; a vCenter that cannot be
	 * reached raises an alarm but does not stop the refresh.
	 */
	private void checkVirtualCenters(VcloudDiscoveryItem di, DiscoveryContext context, List<String> listedUuids, DateTime timestamp)
			throws Exception {
		// A stored vCenter the director no longer lists is skipped and left out of the context.
		// One that is listed goes in even when disabled, but is only connected when enabled. An
		// enabled value of null counts as disabled, since Boolean.TRUE.equals(null) is false.
		for (VirtualCenter vc : virtualCenterService.getWithDiscoveryItem(di)) {
			if (!listedUuids.contains(vc.getVcloudUuid())) {
				continue;
			}
			context.getVirtualCenters().put(vc.getVcloudUuid(), vc);
			if (!Boolean.TRUE.equals(vc.getEnabled())) {
				continue;
			}
			// The session serves only to prove the connection and is closed at once by the
			// try-with-resources.
			try (ServiceInstance si = VcloudUtils.createServiceInstance(vc)) {
				alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.vc.connected", vc.getName(), si.getAboutInfo().getFullName());
			} catch (Throwable t) {
				alerter.error(t);
				// A minimal item carrying only name and host, built to fill the alarm text.
				VirtualCenterDiscoveryItem vcItem = new VirtualCenterDiscoveryItem().setName(vc.getName()).setHost(vc.getHost());
				// A not-authorized error raises the invalid-auth alarm; any other error raises the
				// cannot-connect alarm.
				alerter.alarmError(EventConstants.SOURCE.DISCOVERY, VmwareUtils.isNotAuthorizedException(t)
						? new VcenterDiscoveryInvalidAuthAlarm(di, vcItem) : new VcenterCannotConnectAlarm(di, vcItem));
			}
		}
	}

	/**
	 * Turns the root cause into the alarm that tells it best.
	 */
	private void handleFailure(VcloudDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException)
			throws Exception {
		// Both flags choose the alert title below: a pending create gives "cannot add", otherwise
		// pending changes give "cannot edit", otherwise "cannot refresh".
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		// Matching is on the innermost cause, so a timeout wrapped in several service exceptions
		// still gives the timeout alarm.
		Throwable rootCause = Utils.getRootCause(originalException);
		AbstractEvent alarm;
		if (rootCause instanceof DuplicateVcloudException) {
			alarm = new EventError64(di, getDiTypeName(), ((DuplicateVcloudException) rootCause).getExistingDi());
		} else if (rootCause instanceof VcloudConnection.VcloudAuthenticationException) {
			alarm = new VcloudDiscoveryInvalidAuthAlarm(di, getDiTypeName());
		} else if (rootCause instanceof ConnectException) {
			alarm = new VcloudConnectionRefusedAlarm(di, getDiTypeName());
		} else if (rootCause instanceof SocketTimeoutException || rootCause instanceof ConnectTimeoutException) {
			alarm = new VcloudConnectionTimeoutAlarm(di, getDiTypeName());
		} else if (Utils.isConnectionException(rootCause)) {
			alarm = new VcloudCannotConnectAlarm(di, getDiTypeName());
		} else {
			alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
		}
		// As an alarm the event is raised; otherwise only its description is attached to the item
		// as an alert.
		if (preferredErrorTarget.isAlarm()) {
			alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
		} else {
			hypervisorDiscoveryService.attachAlert(di, new Alert(0L,
					Lang.get(isNew ? "vcloud.event.di.cannot.add.title"
							: hasChanges ? "vcloud.event.di.cannot.edit.title" : "vcloud.event.di.cannot.refresh.title", getDiTypeName()),
					alarm.getDescription()));
		}
	}
}
