/*
 * Removes a discovery item together with its contents. canRun gathers the jobs depending on the
 * item and the tenants using it as blocking items. run holds an exclusive delete lock while it
 * clears alarms, has the subclass remove the contents, drops alarm tracking, deletes the item and
 * emits a removed event. Any failure emits a failure event and rolls back the transaction, and the
 * lock is always released.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.alarmTracking.AlarmTrackingService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.event.DiscoveryItemRemoveFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemRemovedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes a discovery item together with its contents. Removal is blocked by
 * dependent jobs.
 */
public abstract class AbstractRemoveOperation<T> extends AbstractDiscoveryOperation {

    @Autowired
    protected JobService jobService;

    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;

    @Autowired
    private AlarmTrackingService alarmTrackingService;

    /**
     * Lists both blocking jobs and tenants. The flag passed to the response depends only on
     * whether the job list is empty, so tenants appear in the list without changing that flag.
     */
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            GetDependentJobsResponse response = jobService
                    .getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));

            List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedDi(di);

            // The initial capacity is the sum of both lists, for example 2 jobs and 1 tenant give
            // 3.
            List<Identifiable> blockingItems = new ArrayList<Identifiable>(response.getBlockingJobs().size()+tenants.size());
            blockingItems.addAll(response.getBlockingJobs());
            blockingItems.addAll(tenants);
            return new OperationCheckResponse(blockingItems, null, response.getBlockingJobs().isEmpty());

        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Remove one discovery item
     *
     * @param di
     * @throws HypervisorDiscoveryServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // The lock stays null if the first reattach or the locking call fails before it is
        // assigned.
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            lock = lockExclusively(di, LockOwner.create(Lang.get("services.discovery.item.lock.removal")), LockingConstants.LOCK_REASON.DELETE);
            // The item is reattached a second time once the lock is held, so the steps below work
            // on the entity as loaded under the lock.
            di = gr.reattach(di);

            alerter.clearAlarmsForItem(di);
            // Contents are removed before the item itself is deleted.
            removeDiscoveryItemContents(((T) di));

            // A tracking failure is only logged, so it cannot stop the removal.
            removeUnsupportedAlarmTracking(di);

            gr.remove(di);

            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemRemovedEvent(di));
        } catch (Throwable t) {
            // The failure event is sent before wrapping. Because rollbackFor covers Throwable, the
            // whole removal is rolled back.
            alerter.eventError(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemRemoveFailedEvent(di));
            throw new HypervisorDiscoveryServiceException(t);
        } finally {
            // Runs on success and on failure, so the delete lock is never left held by this call.
            lockService.unlock(lock);
        }
    }

    protected abstract void removeDiscoveryItemContents(T item) throws HypervisorDiscoveryServiceException;

    private void removeUnsupportedAlarmTracking(DiscoveryItem  di) {
        try {
            alerter.l7info("services.alarm.tracking.unsupported.remove.di", di.getName());
            alarmTrackingService.removeTracking(di);
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

}
