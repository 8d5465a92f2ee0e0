/*
 * Creates or refreshes a tenant by running discovery, either inline or as a queued task, and turns
 * the outcome into tenant state, alarms and events. discover picks sync or async; doDiscovery
 * locks an existing tenant, marks it updating, creates empty storage for a new local tenant,
 * applies a session logo, runs discovery with a progress listener and hands the response to
 * handleResponse, which sets the tenant OK or INACCESSIBLE and raises the matching alarm. A newly
 * created tenant is then enabled through a separate asynchronous request. Lock release and tenant
 * draft removal run in finally whatever the outcome.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantAllocateLowLicenseUnitsAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateLowSpaceAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateUpdateFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantDataNotPresentAlarm;
import com.company.product.services.multitenancy.core.event.TenantInaccessibleAlarm;
import com.company.product.services.multitenancy.core.event.TenantUpdateStartedEvent;
import com.company.product.services.multitenancy.core.event.TenantUpdatedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tenant discovery/create operation
 *
 */
@Component
public class DiscoverTenantOperation extends AbstractTenantOperation {

    @Autowired
    private MultitenancyService multitenancyService;
    @Autowired
    private TenantDiscoveryService tenantDiscoveryService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private BrandingService brandingService;
    @Autowired
    private MultitenancyFencingService multitenancyFencingService;

    /**
     * In async mode the call returns once the task is queued, and the task reports its outcome
     * through request.success or request.failure instead of throwing; the outer catch wraps
     * failures of queueing or of the synchronous run.
     */
    public void discover(DiscoverTenantRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.mt.task.discovery.name", (factory) -> {
                    try {
                        doDiscovery(request);

                        request.success();
                    } catch (Throwable t1) {
                        request.failure(t1);
                    }
                });
            } else {
                doDiscovery(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    protected void doDiscovery(DiscoverTenantRequest request) throws MultitenancyServiceException {
        // Stays null when the tenant is new, because no lock is taken then, or when locking threw;
        // the catch block relies on this to recognise a lock failure.
        LockResult lock = null;

        Tenant tenant = gr.reattach(request.getTenant());
        // This first read only decides whether a lock is needed.
        boolean isNew = tenant.getStateInfo().getChangeStatus().createIsPending();

        boolean silent = request.isSilent();

        try {
            lock = isNew ? null
                    : lockExclusively(tenant,
                        toLockOwner(Lang.get("services.mt.lock.discovery")),
                        LockingConstants.LOCK_REASON.DISCOVER);

            // Reattached and re-read once the lock is held, so the later steps use the tenant
            // state seen under the lock rather than the state read before waiting for it.
            tenant = gr.reattach(tenant);
            isNew = tenant.getStateInfo().getChangeStatus().createIsPending();

            // mark as updating
            tenantService.setStatus(tenant, StateInfo.STATUS.UPDATING);

            // Remote tenants skip empty storage creation. On failure the alarm is raised here and
            // the tenant made INACCESSIBLE; the exception is marked silent so the alarm raised
            // again in the outer catch is transient.
            if (isNew && !tenant.isRemoteTenant()) {
                try {
                    tenantDiscoveryService.createEmptyTenant(tenant);
                } catch (Throwable t) {
                    alerter.alarmError(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant, tenant.getNameDesired(), Utils.getDescription(t), true));
                    tenantService.setState(tenant, Stateful.STATE.INACCESSIBLE);
                    throw new MultitenancyServiceException(t).setSilent(true);
                }
            }

            if (request.getSessionUuid() != null) {
                try {
                    File[] images = brandingService.getSessionImagesAndClose(request.getSessionUuid());
                    // Only the first returned image is used as the logo; a null array or null
                    // first entry leaves the logo unchanged. The saved instance replaces the local
                    // tenant reference.
                    if (images != null && images[0] != null) {
                        File tempLogo = images[0];
                        String path = tenantDiscoveryService.applyTenantLogo(tenant, tempLogo);
                        tenant.setLogo(path);
                        tenant = gr.save(tenant);
                    }
                } catch (Throwable t) {
                    // An existing tenant keeps its state on a logo failure; only a new one is
                    // flagged INACCESSIBLE.
                    if (isNew) {
                        alerter.alarmError(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant, tenant.getNameDesired(), Utils.getDescription(t), true));
                        tenantService.setState(tenant, Stateful.STATE.INACCESSIBLE);
                    }
                    throw new MultitenancyServiceException(t).setSilent(true);
                }
            }

            // A silent request passes no start event, so progress then only updates the tenant
            // record.
            ProgressListener pl = getProgressListener(silent ? null : new TenantUpdateStartedEvent(tenant), tenant);

            DateTime startTime = DatetimeUtils.getCurrentDatetime();

            DiscoverResponse response = tenantDiscoveryService.discover(request, tenant, isNew, pl);

            // The response is applied to state and alarms before the OK check, so a failed
            // discovery still leaves the tenant marked; the silent exception that follows skips
            // the success event and the enable step.
            handleResponse(tenant, request, response, isNew);

            if (!response.isOk()) {
                throw new MultitenancyServiceException().setSilent(true);
            }

            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            // Whole seconds between start and end, e.g. 10:00:00 to 10:01:30 gives 90.
            int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();

            // An assignment problem replaces the success event with a non-transient warning;
            // otherwise the updated event is transient only for silent requests.
            if (response.isHasProblemAssigning()) {
                alerter.alarmWarning(EventConstants.SOURCE.MT,
                        new TenantCreateUpdateFailedAlarm(tenant,
                                tenant.getName(),
                                Lang.get("notification.assigned.to.tenant.failed.reason"),
                                isNew).setTransient(false));
            } else {
                alerter.eventInfo(EventConstants.SOURCE.MT,
                        new TenantUpdatedEvent(tenant, secondsSpent
                        ).setTransient(silent));
            }

            // A new tenant is enabled with reason MANUAL through a separate async request that
            // carries the request's remote flag.
            if (isNew) {
                EnableTenantRequest enableRequest = new EnableTenantRequest()
                        .setEnable(true)
                        .setRemoteTenant(request.isRemoteTenant())
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                        .setTenant(tenant);
                enableRequest.setAsync(true);
                multitenancyService.enable(enableRequest);
            }
        } catch (Throwable t) {
            // A lock failure, when the request allows skipping, ends quietly with no alarm and no
            // exception; the finally block still runs.
            if (lock == null && t instanceof LockServiceException) {
                if (request.isSkipOnLockFail()) {
                    return; // skipping
                }
            }

            // The alarm is transient if the request is silent or an inner step already raised its
            // own alarm and marked the exception silent.
            boolean keepSilent = silent || t instanceof MultitenancyServiceException && ((MultitenancyServiceException) t).isSilent();

            alerter.alarmError(EventConstants.SOURCE.MT, new TenantCreateUpdateFailedAlarm(tenant,
                    tenant.getNameDesired(),
                    Utils.getDescription(t), isNew).setTransient(keepSilent));

            throw new MultitenancyServiceException(t);
        } finally {
            // Runs on every path, including the skip; for a new tenant lock is null here.
            lockService.unlock(lock);


            // Draft removal errors are only logged, so they cannot replace the result or the
            // exception already under way.
            try {
                if (request.getTenantDraftId() != null) {
                    multitenancyFencingService.removeTenantDraft(request.getTenantDraftId());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Handles discovery call result.
     */
    protected void handleResponse(Tenant tenant, DiscoverTenantRequest request, DiscoverResponse response,
                                  boolean isNew) {
        // Each result selects at most one alarm and whether the tenant becomes INACCESSIBLE. OK
        // clears the four earlier alarm types; LOW_LICENSES and ASSIGNED_ERROR raise an alarm but
        // leave the tenant OK; for OTHER_ERROR and CANNOT_CREATE_DB a new tenant gets a
        // create-failed alarm and an existing one an inaccessible alarm.
        AbstractEvent alarm = null;
        boolean silent = request.isSilent();

        boolean inaccessible = false;

        switch (response.getResult()) {
            case OK:
                alerter.clearAlarmsForItem(tenant,
                        TenantCreateLowSpaceAlarm.class,
                        TenantAllocateLowLicenseUnitsAlarm.class,
                        TenantDataNotPresentAlarm.class,
                        TenantInaccessibleAlarm.class
                );

                break;
            case LOW_SPACE:
                alarm = new TenantCreateLowSpaceAlarm(tenant, response.getRequiredSpace());
                inaccessible = true;
                break;
            case LOW_LICENSES:
                alarm = new TenantAllocateLowLicenseUnitsAlarm(tenant, isNew);
                break;
            case NO_TENANT_DATA:
                alarm = new TenantDataNotPresentAlarm(tenant);
                inaccessible = true;
                break;
            case OTHER_ERROR:
            case CANNOT_CREATE_DB:
                alarm = isNew ? new TenantCreateUpdateFailedAlarm(tenant, tenant.getName(), response.getReason(), true)
                        : new TenantInaccessibleAlarm(tenant, response.getReason());

                inaccessible = true;
                break;
            case ASSIGNED_ERROR:
                alarm = new TenantCreateUpdateFailedAlarm(tenant, tenant.getName(), response.getReason(), isNew);
                break;
            default:
                // An unknown result throws before any state is changed.
                throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
        }

        try {
            // A failure to store the state is logged and does not stop the alarm below.
            tenantService.setState(tenant, inaccessible ? Stateful.STATE.INACCESSIBLE : Stateful.STATE.OK);
        } catch (TenantServiceException e) {
            alerter.error(e);
        }

        if (alarm != null) {
            // The alarm's transience follows the request's silent flag.
            alerter.alarmError(EventConstants.SOURCE.MT, alarm.setTransient(silent));
        }
    }

    /**
     * The start event is created once, up front, and only when one is given. Each progress value
     * is written to the tenant and, if the event received an id, to the event; failures of these
     * two service calls are logged rather than thrown.
     */
    protected ProgressListener getProgressListener(@N AbstractEvent toCreate, Tenant tenant) {
        Event event = toCreate != null ? alerter.eventInfo(EventConstants.SOURCE.MT, toCreate) : null;
        return ProgressListener.create(progress -> {
            try {
                tenantService.setProgress(tenant, progress);
            } catch (TenantServiceException e) {
                alerter.error(e);
            }

            if (event != null && event.getId() != null) {
                try {
                    alerter.updateProgressAndDescription(event, progress, null);
                } catch (EventServiceException e) {
                    alerter.error(e);
                }
            }
        });
    }
}
