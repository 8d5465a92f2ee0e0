/*
 * Brings one AWS account's stored inventory up to date with a live discovery. run takes an
 * exclusive lock and hands over to doRefresh. doRefresh marks the item as updating, rejects a
 * second account with the same access key, and discovers all configured regions. Inside one write
 * block it then either saves everything for a new item, or compares with the stored state built by
 * createInitialContext; in that case it saves updates and inserts, flags missing items NOT_FOUND,
 * runs ICT and finally removes what the filter keeps. Transporter hosts are refreshed after
 * instance addresses change. Any failure becomes an alarm or an attached alert through
 * handleFailure, and the item is left INACCESSIBLE.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.event.AwsCredentialsIncorrectAlarm;
import com.company.product.hypervisors.aws.discovery.core.event.AwsInsufficientPermissionsAlarm;
import com.company.product.hypervisors.aws.discovery.core.event.AwsInternetConnectionAlarm;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDuplicateAccountException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one AWS account under an exclusive lock. A new account gets everything discovered
 * saved. An existing one is compared with what is stored: updates and inserts are saved, missing
 * instances, AMIs and buckets are marked NOT_FOUND, ICT runs, then the filtered removals are
 * deleted.
 */
@Component("AwsRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractAwsDiscoveryOperation {

	/**
	 * Fallback for both thread-count settings, region and other, when the setting gives none.
	 */
	private static final int DEFAULT_THREAD_COUNT = 4;

	@Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
	@Autowired private AwsDiscoveryItemService awsDiscoveryItemService;
	@Autowired private RegionService regionService;
	@Autowired private Ec2InstanceService ec2InstanceService;
	@Autowired private VolumeService volumeService;
	@Autowired private NetworkInterfaceService networkInterfaceService;
	@Autowired private VpcService vpcService;
	@Autowired private SubnetService subnetService;
	@Autowired private AvailabilityZoneService availabilityZoneService;
	@Autowired private SecurityGroupService securityGroupService;
	@Autowired private KeyPairService keyPairService;
	@Autowired private AmiService amiService;
	@Autowired private TagService tagService;
	@Autowired private AmazonS3Service amazonS3Service;
	@Autowired private AwsTransporterHostService awsTransporterHostService;
	@Autowired private TaskExecutorService taskExecutorService;
	@Autowired @Qualifier("SettingsService") private SettingsService settingsService;
	@Autowired private IctService ictService;
	/**
	 * Gets the planned removals map in deleteData and decides what is actually removed.
	 */
	@Autowired @Qualifier("AwsFilterRemoveListOperation") private FilterRemoveListOperation filterRemoveListOperation;
	@Autowired private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	public void run(RefreshDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
		LockResult lock = null;
		AwsDiscoveryItem di = request.getDiscoveryItem();
		// Both flags are read before locking and refreshing so that the alert title reflects the
		// request as it arrived. For example, a pending create gives the "cannot add" title.
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		try {
			lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.discovery")),
					LockingConstants.LOCK_REASON.REFRESH);
			// doRefresh catches its own failures, so this catch is reached mainly when taking the
			// lock fails.
			doRefresh(di, request.getPreferredErrorTarget());
		} catch (Throwable t) {
			// When the lock was never acquired and the request allows skipping, a lock conflict
			// ends the call quietly: no alarm and no state change.
			if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
				return;
			}
			try {
				AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
				if (request.getPreferredErrorTarget().isAlarm()) {
					alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
				} else {
					hypervisorDiscoveryService.attachAlert(di, new Alert(0L, getAlertTitle(isNew, hasChanges), alarm.getDescription()));
				}
			} catch (Exception e) {
				alerter.error(e);
			}
			// Only a caller that held the lock changes the item's state. Without the lock, another
			// operation owns the item.
			if (lock != null) {
				try {
					awsDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
				} catch (Exception e) {
					alerter.error(e);
				}
			}
			// Every path that gets here, including alert failures, ends by wrapping the original
			// throwable.
			throw new AwsDiscoveryServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

	private static String getDiTypeName() {
		return Lang.get("name.aws.di");
	}

	private static String getAlertTitle(boolean isNew, boolean hasChanges) {
		// isNew wins over hasChanges: (true, any) gives the add title, (false, true) the edit
		// title, and (false, false) the refresh title.
		return Lang.get(isNew ? "aws.event.di.cannot.add.title" : hasChanges ? "aws.event.di.cannot.edit.title"
				: "aws.event.di.cannot.refresh.title");
	}

	private void doRefresh(AwsDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
		// One timestamp is passed to discovery and used for both the success and the failure
		// durations.
		DateTime startTime = DatetimeUtils.getCurrentDatetime();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		// Read before reattachment, for the start log line and the duplicate check.
		String accessKey = di.getAccessKey();

		DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
		discoveryItemEventInfo.setItemType(getDiTypeName()).setName(di.getName()).setTitle(Lang.get("name.aws"));

		try {
			// Work from here on uses whatever instance reattach returns.
			di = gr.reattach(di);
			alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.starting", di.getName(), accessKey, di.getId());
			Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));

			awsDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

			// Another account with the same access key is a duplicate; the item's own record is not.
			for (AwsDiscoveryItem candidate : awsDiscoveryItemService.getByAccessKey(accessKey)) {
				// The account's own row appears in the lookup and is skipped. Any other row with
				// the same key aborts the refresh before any discovery is done.
				if (!candidate.getId().equals(di.getId())) {
					throw new AwsDuplicateAccountException(candidate);
				}
			}

			List<String> discoveryRegions = awsDiscoveryItemService.getRegions(di);
			AwsDiscoveryContext newContext = DiscoveryUtils.discover(di, discoveryRegions, startTime,
					settingsService.getIntegerValue(SettingsConstants.SYSTEM_AWS_DISCOVERY_REGION_THREAD_COUNT, DEFAULT_THREAD_COUNT),
					settingsService.getIntegerValue(SettingsConstants.SYSTEM_AWS_DISCOVERY_OTHER_THREAD_COUNT, DEFAULT_THREAD_COUNT),
					hypervisorDiscoveryService, taskExecutorService, alerter);
			// The lambda needs effectively final values. The one-element array lets it hand the
			// address-change result back out.
			AwsDiscoveryItem finalDi = di;
			boolean[] addressesChanged = {false};

			gr.write(() -> {
				// A new account has nothing stored to compare with, so the whole discovery is
				// saved as-is.
				if (isNew) {
					saveData(newContext);
				} else {
					AwsComparedContext comparedContext = DiscoveryUtils.compare(newContext, createInitialContext(finalDi));
					// Updates are saved before inserts, and both happen before anything is flagged
					// or removed.
					saveData(comparedContext.getUpdateContext());
					saveData(comparedContext.getInsertContext());
					markNotFound(comparedContext.getDeleteContext());
					addressesChanged[0] = !comparedContext.getUpdateContext().getAddressChangedEc2Instances().isEmpty();

					// A reachable account that was inaccessible is switched back to OK inside the
					// same write, before ICT runs.
					if (!finalDi.isAccessible()) {
						finalDi.getStateInfo().setState(Stateful.STATE.OK);
						gr.save(finalDi);
					}

					try {
						// ICT runs while the missing items are still present, flagged NOT_FOUND. A
						// failure here is only logged, so removal still follows.
						ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
								CommonConstants.HvType.AWS));
					} catch (Throwable t) {
						alerter.error(t);
					}

					deleteData(finalDi, comparedContext);
				}
			});

			// Transporters deployed as instances of this account follow their instance's new address.
			if (addressesChanged[0]) {
				// Runs after the write block and is never reached for a new item, since only the
				// compare path sets the flag. Each host is updated separately, so one failure does
				// not stop the others.
				for (TransporterHost th : awsTransporterHostService.getTransportersByDi(di)) {
					try {
						awsTransporterHostService.updateTransporterInfo(th);
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			alerter.updateProgressAndDescription(event, 100, null);
			// OK is set only after the write and the transporter updates have finished.
			di = awsDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
			// Duration in whole seconds between startTime and now; a refresh that took 42.7
			// seconds reports 42.
			alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(discoveryItemEventInfo,
					Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
		} catch (Throwable t) {
			alerter.error(t);
			// The failed event carries the same duration measure as the success event.
			alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo,
					Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
			// handleFailure and setState are each guarded, so one failing still lets the other
			// run.
			try {
				handleFailure(di, preferredErrorTarget, t);
			} catch (Throwable t1) {
				alerter.error(t1);
			}
			try {
				awsDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
			} catch (Throwable t1) {
				alerter.error(t1);
			}
		}
	}

	/**
	 * Parents are saved before the items that refer to them.
	 */
	private void saveData(AwsDiscoveryContext context) {
		gr.save(context.getRegions());
		gr.save(context.getKeyPairs());
		gr.save(context.getAvailabilityZones());
		gr.save(context.getVpcs());
		gr.save(context.getSubnets());
		gr.save(context.getSecurityGroups());
		gr.save(context.getTags());
		gr.save(context.getEc2Instances());
		gr.save(context.getVolumes());
		gr.save(context.getNetworkInterfaces());
		gr.save(context.getReplicaAmis());
		gr.save(context.getBuckets());
	}

	/**
	 * Instances, AMIs and buckets can be sources or targets of jobs, so they are flagged before the
	 * removal filter decides which of them go.
	 */
	private void markNotFound(AwsDiscoveryContext context) {
		// Only these three types are flagged here; everything else in the delete context is left
		// to deleteData.
		for (Ec2Instance ec2Instance : context.getEc2Instances()) {
			ec2Instance.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Ami ami : context.getReplicaAmis()) {
			ami.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		for (Bucket bucket : context.getBuckets()) {
			bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
		}
		// Saving makes the new condition part of the same write that ICT and the removal filter
		// then read.
		gr.save(context.getEc2Instances());
		gr.save(context.getReplicaAmis());
		gr.save(context.getBuckets());
	}

	private void deleteData(AwsDiscoveryItem di, AwsComparedContext context) {
		try {
			// Maps each entity type to the ids planned for removal.
			Map<HasTypeId, Set<Long>> plannedForRemoval = context.getDeleteContext().toMap();
			if (!plannedForRemoval.isEmpty()) {
				alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.removal.dump1",
						new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
			}

			// The map is logged both before and after this call, and its contents afterwards are
			// what gets removed.
			filterRemoveListOperation.run(plannedForRemoval);

			if (!plannedForRemoval.isEmpty()) {
				alerter.l7info(Options.prefixedBy(di), "aws.services.discovery.removal.dump2",
						new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
			}

			for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
				// A type whose id set is null or empty is skipped, so no empty remove call is
				// made.
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
				}
			}
		} catch (Throwable t) {
			// A removal failure is only logged, so the refresh as a whole can still finish as OK.
			alerter.error(t);
		}
	}

	/**
	 * The stored state of every region of the account, in the same shape as a fresh discovery.
	 */
	private AwsDiscoveryContext createInitialContext(AwsDiscoveryItem di) throws Exception {
		// Each stored collection is filled in the same fields a fresh discovery fills, so
		// DiscoveryUtils.compare can match them type by type.
		AwsDiscoveryContext context = AwsDiscoveryContext.newEmpty();
		List<Region> regions = regionService.get(di);
		context.getRegions().addAll(regions);
		for (Region region : regions) {
			for (Ec2Instance ec2Instance : ec2InstanceService.getByRegion(region)) {
				context.getEc2Instances().add(ec2Instance);
				context.getVolumes().addAll(volumeService.getByEc2Instance(ec2Instance));
				context.getNetworkInterfaces().addAll(networkInterfaceService.getByEc2Instance(ec2Instance));
			}
			List<Vpc> vpcs = vpcService.getByRegion(region);
			context.getVpcs().addAll(vpcs);
			// The subnet query is made only for a region that has VPCs, so an empty list is never
			// passed to getByVpc.
			if (!vpcs.isEmpty()) {
				context.getSubnets().addAll(subnetService.getByVpc(vpcs));
			}
			context.getAvailabilityZones().addAll(availabilityZoneService.getByRegion(region));
			context.getSecurityGroups().addAll(securityGroupService.getByRegion(region));
			context.getKeyPairs().addAll(keyPairService.getByRegion(region));
			context.getReplicaAmis().addAll(amiService.getByRegion(region));
			context.getTags().addAll(tagService.getByRegion(region));
			context.getBuckets().addAll(amazonS3Service.getByRegion(region));
		}
		return context;
	}

	private void handleFailure(AwsDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
		// Read from the item as it is before reattaching, to choose the alert title.
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		Throwable rootCause = Utils.getRootCause(originalException);
		// If reattaching fails, the error is logged and the item passed in is used for the alert.
		try {
			di = gr.reattach(di);
		} catch (Throwable e) {
			alerter.error(e);
		}

		AbstractEvent alarm;
		// The first test that matches picks the alarm: duplicate account, then bad credentials,
		// then missing permissions, then connection. Anything else falls back to the generic event
		// with the root cause's description.
		if (rootCause instanceof AwsDuplicateAccountException) {
			alarm = new EventError64(di, getDiTypeName(), ((AwsDuplicateAccountException) rootCause).getExistingDi());
		} else if (AwsUtils.isNotAuthorizedException(rootCause)) {
			alarm = new AwsCredentialsIncorrectAlarm(di);
		} else if (AwsUtils.isInsufficientPermissionsException(rootCause)) {
			alarm = new AwsInsufficientPermissionsAlarm(di);
		} else if (Utils.isConnectionException(rootCause)) {
			alarm = new AwsInternetConnectionAlarm(di);
		} else {
			alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
		}

		try {
			if (preferredErrorTarget.isAlarm()) {
				alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
			} else {
				// Attached alerts use id 0 and take their title from the request's state. The text
				// comes from the alarm chosen above.
				hypervisorDiscoveryService.attachAlert(di, new Alert(0L, getAlertTitle(isNew, hasChanges), alarm.getDescription()));
			}
			// A failed add leaves nothing half-discovered behind.
			if (isNew) {
				removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
			}
		} catch (Exception e) {
			alerter.error(e);
		}
	}
}
