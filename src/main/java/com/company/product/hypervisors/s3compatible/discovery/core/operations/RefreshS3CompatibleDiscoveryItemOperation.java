/*
 * Runs a discovery pass for one S3-compatible account and keeps the stored regions and buckets in
 * step with what the endpoint reports. run takes the lock, hands the work to doRefresh and always
 * releases the lock. doRefresh does the discovery and the writes, and it handles its own failures
 * through handleFailure. Both paths report a failure either as a discovery alarm or as an alert
 * attached to the item, as the request's preferred error target chooses. A failure in either path
 * leaves the item INACCESSIBLE.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleCredentialsIncorrectAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleDiscoveryItemUpdateStartedEvent;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleDuplicateAccountAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleInsufficientPermissionsAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleInternetConnectionAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleInvalidEndpointAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleInvalidRegionAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDuplicateAccountException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleInvalidRegionException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleRegionService;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleComparedContext;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleDiscoveryContext;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleDiscoveryUtils;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes one S3-compatible account under an exclusive lock. A new account gets everything
 * discovered saved. An existing one is compared with the stored regions and buckets: updates and
 * inserts are saved, missing buckets are marked NOT_FOUND, ICT runs, then the filtered removals
 * are deleted.
 */
@Component
public class RefreshS3CompatibleDiscoveryItemOperation extends AbstractS3CompatibleDiscoveryOperation {

    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;
    @Autowired private S3CompatibleRegionService s3CompatibleRegionService;
    @Autowired private S3CompatibleBucketService s3CompatibleBucketService;
    @Autowired private IctService ictService;
    /**
     * The qualifier selects the S3-compatible variant of the filter that prunes the planned
     * removals in deleteData.
     */
    @Autowired @Qualifier("S3CompatibleFilterRemoveListOperation") private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired private RemoveS3CompatibleDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * The change-status flags are read before anything runs, so the alert title describes the
     * request as it arrived.
     */
    public void run(RefreshDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        LockResult lock = null;
        S3CompatibleDiscoveryItem di = request.getDiscoveryItem();
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // Whoever reads the lock owner sees a localized discovery label.
            lock = lockExclusively(di, LockOwner.create(Lang.get("s3compatible.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock that could not be taken ends the call silently only when the request allows
            // skipping. The finally block still runs, with lock still null.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // Only a generic error event is built here; the specific alarm types are chosen in
                // handleFailure.
                AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    // The title depends on the flags read at entry; see getAlertTitle.
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, getAlertTitle(isNew, hasChanges), alarm.getDescription()));
                }
            } catch (Exception e) {
                // A failure while reporting is only logged, so the original throwable is still
                // wrapped and rethrown below.
                alerter.error(e);
            }
            // The state is changed only when this call holds the lock, so an item locked by
            // another operation is not touched.
            if (lock != null) {
                try {
                    s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new S3CompatibleDiscoveryServiceException(t);
        } finally {
            // The lock is released on success, on failure and on the quiet skip.
            lockService.unlock(lock);
        }
    }

    private static String getDiTypeName() {
        return Lang.get("name.s3compatible.di");
    }

    /**
     * A pending create always wins. isNew=true gives the cannot-add title whatever hasChanges is,
     * isNew=false with hasChanges=true gives cannot-edit, and both false give cannot-refresh.
     */
    private static String getAlertTitle(boolean isNew, boolean hasChanges) {
        return Lang.get(isNew ? "s3compatible.event.di.cannot.add.title" : hasChanges ? "s3compatible.event.di.cannot.edit.title"
                : "s3compatible.event.di.cannot.refresh.title");
    }

    /**
     * Every throwable is caught here and turned into an alarm or alert plus the INACCESSIBLE
     * state, so run sees a normal return even when discovery failed.
     */
    private void doRefresh(S3CompatibleDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        // Read before the reattach, so it reflects the item as passed in.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // Everything after this line works on the reattached instance.
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.starting", di.getName(), di.getAccessKey(), di.getId());
            Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new S3CompatibleDiscoveryItemUpdateStartedEvent(di.getName()));

            // The UPDATING status is set before the duplicate check and the discovery, so both run
            // while the item shows as updating.
            s3CompatibleDiscoveryItemService.setStatus(di, S3CompatibleStateInfo.STATUS.UPDATING);

            // The same access key on the same endpoint is the same account.
            for (S3CompatibleDiscoveryItem candidate : s3CompatibleDiscoveryItemService.getByEndpointAndAccessKey(di.getEndpoint(), di.getAccessKey())) {
                // Only a different id counts: the item itself is always among the results once it
                // is stored. Any other match aborts the refresh, and handleFailure turns the
                // exception into a duplicate-account alarm.
                if (!candidate.getId().equals(di.getId())) {
                    throw new S3CompatibleDuplicateAccountException(candidate);
                }
            }

            // The regions configured on the account decide which regions the discovery queries.
            List<String> discoveryRegions = s3CompatibleDiscoveryItemService.getRegions(di);
            S3CompatibleDiscoveryContext newContext = S3CompatibleDiscoveryUtils.discover(di, discoveryRegions, hypervisorDiscoveryService,
                    startTime, alerter);
            // di is reassigned above, so the lambda needs this effectively final copy.
            S3CompatibleDiscoveryItem finalDi = di;

            // All saves, the NOT_FOUND marking, the ICT run and the deletions happen inside this
            // one write block.
            gr.write(() -> {
                if (isNew) {
                    // An account never discovered before has nothing stored to compare with, so
                    // all of it is saved.
                    saveData(newContext);
                } else {
                    // The fresh result is compared with the regions and buckets stored now, which
                    // splits it into update, insert and delete parts.
                    S3CompatibleComparedContext comparedContext = S3CompatibleDiscoveryUtils.compare(newContext, createInitialContext(finalDi));
                    saveData(comparedContext.getUpdateContext());
                    saveData(comparedContext.getInsertContext());
                    // Missing buckets are first saved as NOT_FOUND and only removed after ICT has
                    // run, so ICT still sees them, marked as not found.
                    for (S3CompatibleBucket bucket : comparedContext.getDeleteContext().getBuckets()) {
                        bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    }
                    gr.save(comparedContext.getDeleteContext().getBuckets());
                    try {
                        // The ICT run is synchronous and limited to S3-compatible jobs. Its
                        // failure is logged and does not stop the deletion that follows.
                        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                CommonConstants.HvType.S3_COMPATIBLE));
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    deleteData(comparedContext.getDeleteContext());
                }
            });

            // The started event is completed with progress 100 only after the write block
            // succeeded.
            alerter.updateProgressAndDescription(event, 100, null);
            s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            // The duration is whole seconds by integer division; for example 4,500 ms gives 4.
            alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.finished", di.getName(),
                    (DatetimeUtils.getCurrentDatetime().getMillis() - startTime.getMillis()) / 1000);
        } catch (Throwable t) {
            alerter.error(t);
            try {
                // Each recovery step has its own catch, so a failing alarm still lets the state
                // become INACCESSIBLE.
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Used for a whole new context as well as for the update and insert parts of a comparison;
     * regions are saved before their buckets.
     */
    private void saveData(S3CompatibleDiscoveryContext context) {
        gr.save(context.getRegions());
        gr.save(context.getBuckets());
    }

    /**
     * toMap groups the ids to remove by inventory type. The loop reads the same map after
     * filterRemoveListOperation.run, so pruning takes effect only by changing that map in place.
     * Types left with a null or empty set are skipped. Any failure is logged and not rethrown, so
     * the saves before it stay in the write block.
     */
    private void deleteData(S3CompatibleDiscoveryContext deleteContext) {
        try {
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
            filterRemoveListOperation.run(plannedForRemoval);
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * This builds the stored side of the comparison: the account's regions and the buckets of each
     * region, joined into one list.
     */
    private S3CompatibleDiscoveryContext createInitialContext(S3CompatibleDiscoveryItem di) throws Exception {
        List<S3CompatibleRegion> regions = s3CompatibleRegionService.get(di);
        List<S3CompatibleBucket> buckets = new ArrayList<>();
        for (S3CompatibleRegion region : regions) {
            buckets.addAll(s3CompatibleBucketService.getByRegion(region));
        }
        return new S3CompatibleDiscoveryContext().setRegions(regions).setBuckets(buckets);
    }

    /**
     * The flags are read before the reattach, and the alarm type is chosen from the root cause
     * rather than the wrapper. If the reattach fails, the error is logged and the passed instance
     * is used.
     */
    private void handleFailure(S3CompatibleDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        Throwable rootCause = Utils.getRootCause(originalException);
        try {
            di = gr.reattach(di);
        } catch (Throwable e) {
            alerter.error(e);
        }

        AbstractEvent alarm;
        // The first matching test wins, so the order matters. For example, a duplicate-account
        // root cause is never reported as an endpoint or connection problem. Anything unmatched
        // becomes the generic error event with the root cause's description.
        if (rootCause instanceof S3CompatibleDuplicateAccountException) {
            alarm = new S3CompatibleDuplicateAccountAlarm(di);
        } else if (rootCause instanceof S3CompatibleInvalidEndpointException || S3CompatibleUtils.isInvalidEndpointException(rootCause)) {
            alarm = new S3CompatibleInvalidEndpointAlarm(di);
        } else if (rootCause instanceof S3CompatibleInvalidRegionException) {
            alarm = new S3CompatibleInvalidRegionAlarm(di);
        } else if (S3CompatibleUtils.isNotAuthorizedException(rootCause)) {
            alarm = new S3CompatibleCredentialsIncorrectAlarm(di);
        } else if (S3CompatibleUtils.isInsufficientPermissionsException(rootCause)) {
            alarm = new S3CompatibleInsufficientPermissionsAlarm(di);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new S3CompatibleInternetConnectionAlarm(di);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }

        try {
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, getAlertTitle(isNew, hasChanges), alarm.getDescription()));
            }
            // A failed first discovery removes whatever regions and buckets the account already
            // has stored. Failures here are only logged.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
