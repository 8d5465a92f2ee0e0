/*
 * Creates, updates, rolls back and removes local and remote tenants; updates, rollback and removal
 * hold an exclusive tenant lock from lockExclusively, which is released in a finally block. Create
 * and update share one method per tenant kind, which tells them apart by whether the request is an
 * UpdateTenantRequest. New tenants are first checked against the licensed tenant count under
 * CREATE_LOCK. Requested values go into the tenant's "desired" fields and are copied into the live
 * fields only while creation is still pending. On failure an alarm is raised and a new tenant is
 * cleaned up from discovery before the error is rethrown. canRemove asks the TenantReferenceAware
 * beans gathered in initialize for items that still refer to the tenant.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CreateTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveTenantRequest;
import com.company.product.services.multitenancy.core.call.UpdateTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantCountLimitReachedAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateUpdateFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantRemoveFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantRemovedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.integration.TenantReferenceAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryServiceException;
import com.company.product.services.multitenancy.label.MultitenancyLabelService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.StatsInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.SpringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ManageTenantOperation extends AbstractTenantOperation {

	@Autowired
	private MultitenancyService multitenancyService;

	@Autowired
	private TenantDiscoveryService tenantDiscoveryService;

	@Autowired
	protected LicensingService licensingService;

	@Autowired
	protected MultitenancyLabelService multitenancyLabelService;

	@Autowired
	protected TenantService tenantService;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	protected TenantInitializationService tenantInitializationService;

	@Autowired
	protected RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

	/**
	 * Filled once by initialize and read by every canRemove call on a local tenant.
	 */
	private Collection<TenantReferenceAware> tenantReferenceAwareBeans;

	// Lock for creating new tenant (to prevent multiple parallel tenant creations to exceed license limit)
	private final Object CREATE_LOCK = new Object();

	@PostInitialize
	public void initialize() {
		// The beans are fetched once here and the same collection is reused afterwards.
		tenantReferenceAwareBeans = SpringUtils.getBeansOfType(applicationContext, TenantReferenceAware.class);
	}

	public Tenant create(CreateTenantRequest tcRequest) throws MultitenancyServiceException {
		// Both create and update send the request to the same two methods, which detect an update
		// through instanceof UpdateTenantRequest.
		return tcRequest.isRemoteTenant() ? doCreateOrUpdateRemoteTenant(tcRequest) : doCreateOrUpdateLocalTenant(tcRequest);
	}

	public Tenant update(UpdateTenantRequest tuRequest) throws MultitenancyServiceException {
		// An UpdateTenantRequest is passed where a CreateTenantRequest is expected, so the shared
		// methods take it as is.
		return tuRequest.isRemoteTenant() ? doCreateOrUpdateRemoteTenant(tuRequest) : doCreateOrUpdateLocalTenant(tuRequest);
	}

	public void rollback(Tenant tenant) throws MultitenancyServiceException {
		LockResult lock = null;

		try {
			tenant = gr.reattach(tenant);

			// The tenant is passed through gr before locking and again after it, so the
			// change-status check below reads the instance returned once the lock is held.
			lock = lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.rollback")),
					LockingConstants.LOCK_REASON.ROLLBACK);

			tenant = gr.reattach(tenant);
			// Only a tenant with pending changes is rolled back; otherwise the lock is just taken
			// and released.
			if(tenant.getStateInfo().getChangeStatus().hasChanges()) {
				tenantService.rollback(tenant);
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		} finally {
			// If lockExclusively threw, lock is still null here and is passed on unchanged.
			lockService.unlock(lock);
		}
	}

	public OperationCheckResponse canRemove(Tenant tenant) throws MultitenancyServiceException {
		try {
			OperationCheckResponse response;

			// Remote tenants are always reported as removable. Local ones are removable only when
			// no bean returns a reference; for example, beans returning 3 and 0 items give a
			// blocking list of 3 and a false flag.
			if(tenant.isRemoteTenant()) {
				response = new OperationCheckResponse(null, null, true);
			} else {
				List<Identifiable> blockingItems = new ArrayList<>();

				for (TenantReferenceAware tenantReferenceAware : tenantReferenceAwareBeans) {
					List<? extends Identifiable> list = tenantReferenceAware.getReferences(tenant);
					blockingItems.addAll(list);
				}

				response = new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
			}

			return response;
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	public void remove(RemoveTenantRequest request) throws MultitenancyServiceException {
		try {
			if (request.isAsync()) {
				// In async mode the outcome goes to request.success or request.failure instead of
				// being thrown. The outer catch then covers only a failure to enqueue.
				enqueue("services.mt.task.destroy.name", f-> {
					try {
						doRemoveTenant(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				doRemoveTenant(request);
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	private Tenant doCreateOrUpdateLocalTenant(CreateTenantRequest cRequest) throws MultitenancyServiceException {
		LockResult lock = null;
		// Any request that is not an UpdateTenantRequest creates a new tenant.
		boolean isNew = !(cRequest instanceof UpdateTenantRequest);
		Tenant tenant = null;
		try {
			// In case of new tenant, check limits
			if (isNew) {
				// The count and the license check run together under CREATE_LOCK, so two creations
				// on this bean do not check at the same moment.
				synchronized (CREATE_LOCK) {
					Integer count = gr.getInstanceCount(Tenant.class);
					boolean allowedToAdd = licensingService.canAddMore(LicensingConstants.PROPERTY.SYS_MAX_TENANT_COUNT, count);
					if (!allowedToAdd) {
						alerter.alarmError(EventConstants.SOURCE.MT, new TenantCountLimitReachedAlarm(cRequest.getName(), count));
						// The silent flag is read again in the catch below, so the generic failure
						// alarm for a limit rejection is marked transient next to the specific
						// count-limit alarm.
						throw new MultitenancyServiceException(Lang.get("services.mt.tenant.limit.reached"))
								.setSilent(true);
					}
				}
			}

			// Get or create new tenant
			tenant = isNew ? new Tenant().setType(Tenant.TYPE.LOCAL_TENANT)
					: gr.get(Tenant.class, ((UpdateTenantRequest) cRequest).getId());

			// If the update id finds no tenant, this assertion fails with "common.no.item" before
			// any lock is taken.
			ValidationUtils.assertNotNull(tenant, "common.no.item");

			// Lock (if it is update operation)
			lock = isNew ? null : lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.create")),
					LockingConstants.LOCK_REASON.EDIT);
			if (!isNew) {
				// After the lock is held the tenant is replaced by the instance that gr returns,
				// and all later changes apply to that instance.
				tenant = gr.reattach(tenant);
			}

			// Desired contact fields are always written. A null request value keeps the old
			// desired value, while showName is always overwritten.
			setDesiredContactInfo(tenant, cRequest);

			DateTime now = DatetimeUtils.getCurrentDatetime();

			// While creation is still pending, the live contact fields take the request values
			// right away. A tenant that is already created only gets CHANGE_PENDING, and its live
			// values wait for the change to be applied.
			if (isNew || tenant.getStateInfo().getChangeStatus().createIsPending()) {
				// creation is not done yet, update contact information immediately
				if (isNew) {
					// initStateInfo assigns the uuid. The license allocation below and the cleanup
					// in the catch both need it.
					initStateInfo(tenant, now);
				}
				setContactInfo(tenant, cRequest);

				// All live and desired allocations are reset to zero here. The desired ones are
				// then set again from the request a few lines down.
				initAllocationInfo(tenant);
			} else {
				// existing and created tenant will have its information updated when change is applied
				tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
			}
			// create inventory reference if missing
			if (isNew || tenant.getTenantInventoryReference() == null) {
				// A reference is created for a new tenant, or for an existing one that lacks it.
				// Its added time is the same "now" used for the tenant.
				TenantInventoryReference tenantInventoryReference = new TenantInventoryReference()
						.setAdded(now);

				tenant.setTenantInventoryReference(tenantInventoryReference);
			}

			// The temporary inventory nodes are serialized to JSON on every call and replace the
			// previous value.
			tenant.getTenantInventoryReference().setJsonInventoriesTemp(
					SerializationUtils.getSharedGsonInstance().toJson(cRequest.getTempInventoryNodes()));

			tenant.getTenantInventoryReference().setUpdated(DatetimeUtils.getCurrentDatetime());

			// Only desired allocations come from the request. Live allocated values stay as they
			// are: zero after initAllocationInfo, or the previous ones for an already created
			// tenant.
			tenant.getLicenseAllocationInfo().setAllocatedForRtrDesired(cRequest.getAllocatedForRtr())
					.setAllocatedProtectedVmsForRtrDesired(cRequest.getAllocatedProtectedVmsForRtr())
					.setAllocatedForMonitoringDesired(cRequest.getAllocatedForMonitoring())
					.setAllocatedDesired(cRequest.getAllocated())
					.setAllocatedProtectedVmsDesired(cRequest.getAllocatedProtectedVms())
					.setAllocatedEc2InstancesDesired(cRequest.getAllocatedEc2Instance())
					.setAllocatedPhysicalServersDesired(cRequest.getAllocatedPhysicalServer())
					.setAllocatedPhysicalWorkstationsDesired(cRequest.getAllocatedPhysicalWorkstation())
					.setAllocatedOffice365UsersDesired(cRequest.getAllocatedOffice365User())
					.setAllocatedOracleDatabasesDesired(cRequest.getAllocatedOracleDatabase())
					.setAllocatedTotalNasSizeDesired(cRequest.getAllocatedNasSize());

			if (isNew) {
				// License units are allocated only for a new tenant, keyed by its uuid. An update
				// changes only the desired values.
				licensingService.allocateLicenseUnits(tenant.getUuid(), new AllocationInfo(cRequest.getAllocated(),
						cRequest.getAllocatedProtectedVms(), cRequest.getAllocatedEc2Instance(),
						cRequest.getAllocatedPhysicalServer(), cRequest.getAllocatedPhysicalWorkstation(),
						cRequest.getAllocatedOffice365User(), cRequest.getAllocatedOracleDatabase(),
						cRequest.getAllocatedNasSize(), cRequest.getAllocatedForRtr(),
						cRequest.getAllocatedProtectedVmsForRtr(), cRequest.getAllocatedForMonitoring()));
			}

			// Labels are reconciled from the request list and the tenant's current list, and the
			// result replaces the tenant's labels.
			List<Label> labels = multitenancyLabelService.syncLabels(cRequest.getLabels(), tenant.getLabels());
			tenant.setLabels(labels);

			// Any alert on the state info is cleared when the tenant is saved.
			tenant.setUpdated(now).getStateInfo().setAlert(null);

			tenant = gr.save(tenant);

			return tenant;
		} catch (Throwable t) {
			// A non-null tenant means the failure came after the tenant object was built. A limit
			// rejection fails while tenant is still null, so it skips cleanup. Units are removed
			// by uuid even if the allocation step was never reached.
			if (isNew && tenant != null) {
				licensingService.removeAllocatedUnits(tenant.getUuid());

				try {
					tenantDiscoveryService.remove(tenant, true);
				} catch (TenantDiscoveryServiceException e) {
					alerter.error(e);
				}
			}

			boolean keepSilence = t instanceof MultitenancyServiceException
					? ((MultitenancyServiceException) t).isSilent()
					: false;
			// The alarm may carry a null tenant when the failure came before one was created or
			// found.
			alerter.alarmError(EventConstants.SOURCE.MT,
					new TenantCreateUpdateFailedAlarm(tenant, cRequest.getName(), Utils.getDescription(t), isNew).setTransient(keepSilence));

			throw new MultitenancyServiceException(t);
		} finally {
			// For a new tenant no lock was taken, so lock is null here.
			lockService.unlock(lock);
		}
	}

	/**
	 * Follows the same steps as the local variant but builds a REMOTE_TENANT. It sets no desired
	 * allocation values and allocates no license units, so its cleanup on failure only removes the
	 * tenant from discovery.
	 */
	protected Tenant doCreateOrUpdateRemoteTenant(CreateTenantRequest cRequest) throws MultitenancyServiceException {
		LockResult lock = null;
		boolean isNew = !(cRequest instanceof UpdateTenantRequest);
		Tenant tenant = null;
		try {
			// In case of new tenant, check limits
			if (isNew) {
				synchronized (CREATE_LOCK) {
					Integer count = gr.getInstanceCount(Tenant.class);
					boolean allowedToAdd = licensingService.canAddMore(LicensingConstants.PROPERTY.SYS_MAX_TENANT_COUNT, count);
					if (!allowedToAdd) {
						alerter.alarmError(EventConstants.SOURCE.MT, new TenantCountLimitReachedAlarm(cRequest.getName(), count));
						throw new MultitenancyServiceException(Lang.get("services.mt.tenant.limit.reached"))
								.setSilent(true);
					}
				}
			}

			// Get or create new tenant
			tenant = isNew ? new Tenant().setType(Tenant.TYPE.REMOTE_TENANT)
					: gr.get(Tenant.class, ((UpdateTenantRequest) cRequest).getId());

			ValidationUtils.assertNotNull(tenant, "common.no.item");

			// Lock (if it is update operation)
			lock = isNew ? null : lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.create")),
					LockingConstants.LOCK_REASON.EDIT);
			if (!isNew) {
				tenant = gr.reattach(tenant);
			}

			setDesiredContactInfo(tenant, cRequest);

			DateTime now = DatetimeUtils.getCurrentDatetime();

			if (isNew || tenant.getStateInfo().getChangeStatus().createIsPending()) {
				// creation is not done yet, update contact information immediately
				if (isNew) {
					initStateInfo(tenant, now);
				}
				setContactInfo(tenant, cRequest);

				initAllocationInfo(tenant);
			} else {
				// existing and created tenant will have its information updated when change is applied
				tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
			}

			if (isNew || tenant.getTenantInventoryReference() == null) {
				TenantInventoryReference tenantInventoryReference = new TenantInventoryReference().setAdded(now);
				tenant.setTenantInventoryReference(tenantInventoryReference);
			}

			tenant.getTenantInventoryReference().setJsonInventoriesTemp(
					SerializationUtils.getSharedGsonInstance().toJson(cRequest.getTempInventoryNodes()));

			tenant.getTenantInventoryReference().setUpdated(DatetimeUtils.getCurrentDatetime());

			List<Label> labels = multitenancyLabelService.syncLabels(cRequest.getLabels(), tenant.getLabels());
			tenant.setLabels(labels);

			tenant.setUpdated(now).getStateInfo().setAlert(null);

			tenant = gr.save(tenant);

			return tenant;
		} catch (Throwable t) {
			if (isNew && tenant != null) {
				try {
					// This passes false as the second argument, while the local variant passes
					// true. In removal that argument comes from request.isDestroy().
					tenantDiscoveryService.remove(tenant, false);
				} catch (TenantDiscoveryServiceException e) {
					alerter.error(e);
				}
			}

			boolean keepSilence = t instanceof MultitenancyServiceException
					? ((MultitenancyServiceException) t).isSilent()
					: false;
			alerter.alarmError(EventConstants.SOURCE.MT,
					new TenantCreateUpdateFailedAlarm(tenant, cRequest.getName(), Utils.getDescription(t), isNew).
							setTransient(keepSilence));

			throw new MultitenancyServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

	/**
	 * A null request value leaves the matching desired field unchanged.
	 */
	private void setDesiredContactInfo(Tenant tenant, CreateTenantRequest cRequest) {
		if (cRequest.getName() != null) {
			tenant.setNameDesired(cRequest.getName());
		}
		if (cRequest.getEmail() != null) {
			tenant.setEmailDesired(cRequest.getEmail());
		}
		if (cRequest.getPhone() != null) {
			tenant.setPhoneDesired(cRequest.getPhone());
		}
		if (cRequest.getWebsite() != null) {
			tenant.setWebsiteDesired(cRequest.getWebsite());
		}
		if (cRequest.getAddress() != null) {
			tenant.setAddressDesired(cRequest.getAddress());
		}
		tenant.setShowNameDesired(cRequest.isShowName());
	}

	/**
	 * Unlike the desired setter, this copies nulls too and always clears the logo.
	 */
	private void setContactInfo(Tenant tenant, CreateTenantRequest cRequest) {
		tenant.setName(cRequest.getName()).setEmail(cRequest.getEmail()).setPhone(cRequest.getPhone())
				.setWebsite(cRequest.getWebsite()).setAddress(cRequest.getAddress()).setLogo(null)
				.setShowName(cRequest.isShowName());
	}

	/**
	 * A new tenant starts as CREATE_PENDING, disabled, with zero progress and zero error and
	 * warning counts, and gets a fresh random uuid. An allocation info object is created when
	 * missing, so initAllocationInfo and the desired-allocation setters do not meet null.
	 */
	private void initStateInfo(Tenant tenant, DateTime time) {
		StateInfo si = new StateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
				.setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setEnabled(false).setProgress(0);
		StatsInfo sti = new StatsInfo().setAlarmState(StatsInfo.ALARM_STATE.OK).setInsideErrors(0L).setInsideWarnings(0L)
				.setOutsideErrors(0L).setOutsideWarnings(0L).setUpdated(time);

		tenant.setStateInfo(si).setStatsInfo(sti).setUuid(UUID.randomUUID().toString()).setAdded(time);

		if (tenant.getLicenseAllocationInfo() == null) {
			tenant.setLicenseAllocationInfo(new LicenseAllocationInfo());
		}
	}

	/**
	 * Every live and desired count is set to zero, along with the monitored VM count.
	 */
	private void initAllocationInfo(Tenant tenant) {
		tenant.getLicenseAllocationInfo().setAllocated(0).setAllocatedDesired(0).setAllocatedForRtr(0)
				.setAllocatedForRtrDesired(0).setAllocatedForMonitoring(0).setAllocatedForMonitoringDesired(0)
				.setAllocatedProtectedVms(0).setAllocatedProtectedVmsDesired(0).setAllocatedProtectedVmsForRtr(0)
				.setAllocatedProtectedVmsForRtrDesired(0).setAllocatedEc2Instances(0).setAllocatedEc2InstancesDesired(0)
				.setAllocatedPhysicalServers(0).setAllocatedPhysicalServersDesired(0)
				.setAllocatedPhysicalWorkstations(0).setAllocatedPhysicalWorkstationsDesired(0)
				.setAllocatedOffice365Users(0).setAllocatedOffice365UsersDesired(0).setAllocatedOracleDatabases(0)
				.setAllocatedOracleDatabasesDesired(0).setAllocatedTotalNasSize(0L).setAllocatedTotalNasSizeDesired(0L)
				.setAllocatedMonitoredVms(0);
	}

	private void doRemoveTenant(RemoveTenantRequest request) throws MultitenancyServiceException {
		if(request.isRemoteTenant()) {
			doRemoveRemoteTenant(request);
		} else {
			doRemoveLocalTenant(request);
		}
	}

	private void doRemoveRemoteTenant(RemoveTenantRequest request) throws MultitenancyServiceException {

		try {
			// Disconnect remote tenant if connected
			String tenantUuid = request.getTenant().getUuid();
			// A connected remote tenant is disconnected before the shared removal steps run.
			if (remoteTenantConnectionInfoService.isConnected(tenantUuid)) {
				remoteTenantConnectionInfoService.disconnectRemoteTenant(tenantUuid, true);
			}

		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}

		// This call is outside the try above, so its own MultitenancyServiceException is not
		// wrapped a second time.
		doRemoveLocalTenant(request);
	}

	private void doRemoveLocalTenant(RemoveTenantRequest request) throws MultitenancyServiceException {

		LockResult lock = null;
		// This runs before the try, so a failure here propagates without the removal alarm.
		Tenant tenant = gr.reattach(request.getTenant());
		boolean silent = request.isSilent();

		try {
			// The exclusive lock uses the DELETE reason; the tenant is then passed through gr
			// again under that lock.
			lock = lockExclusively(tenant, toLockOwner(Lang.get("services.mt.lock.removal")),
					LockingConstants.LOCK_REASON.DELETE);

			tenant = gr.reattach(tenant);

			// Disable if enabled
			if (MultitenancyInfoService.isEnabled(tenant.getUuid())) {
				// An enabled tenant is disabled first, with a MANUAL reason, before the removal
				// hooks run.
				EnableTenantRequest etRequest = new EnableTenantRequest().setEnable(false)
						.setRemoteTenant(request.isRemoteTenant()).setTenant(tenant)
						.setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL);
				multitenancyService.enable(etRequest);
			}

			// The removal hooks receive the desired name, not the live name.
			tenantInitializationService.runRemoval(tenant.getUuid(), tenant.getNameDesired(),
					request.isRemoteTenant(), request.isDestroy());

			alerter.clearAlarmsForItem(tenant);

			// A discovery failure is only reported through alerter.error and does not stop the
			// removal. wasDestroyed becomes true only when a destroy was requested and discovery
			// removal succeeded.
			Tenant finalTenant = gr.reattach(tenant);
			boolean wasDestroyed = false;
			try {
				tenantDiscoveryService.remove(finalTenant, request.isDestroy());
				wasDestroyed = request.isDestroy();
			} catch (Throwable t) {
				alerter.error(t);
			}

			// A silent request makes the removal event transient.
			alerter.eventInfo(EventConstants.SOURCE.MT, new TenantRemovedEvent(tenant.getNameDesired(), wasDestroyed)
					.setTransient(silent));

			// The after-removal hooks get wasDestroyed rather than the requested destroy flag, so
			// a failed discovery destroy is passed to them as false.
			tenantInitializationService.runAfterRemoval(tenant.getUuid(), tenant.getNameDesired(),
					request.isRemoteTenant(), wasDestroyed);

		} catch (Throwable t) {
			// When locking itself threw a LockServiceException and the request allows skipping,
			// removal ends quietly with no alarm. The finally block still runs with a null lock.
			if(lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
				return;
			}

			// Every other failure raises a warning alarm, transient when the request is silent,
			// and is rethrown wrapped.
			alerter.alarmWarning(EventConstants.SOURCE.MT, new TenantRemoveFailedAlarm(tenant, Utils.getDescription(t))
					.setTransient(silent));

			throw new MultitenancyServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

}
