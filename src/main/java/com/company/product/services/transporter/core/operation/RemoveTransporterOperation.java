/*
 * Decides whether a transporter host may be removed and removes it. canRun collects into one set
 * everything that still depends on the host: dependent and assigned jobs, backup repositories,
 * tape devices, tenants, integration-reported items and discovery items. Removal is allowed only
 * when that set is empty. run locks the host for deletion, clears its alarms, and inside one write
 * block detaches it from jobs, optionally schedules destruction of the deployed transporter and
 * deletes the record, then raises a removed event.
 */
package com.company.product.services.transporter.core.operation;

import static com.company.product.services.i18n.Lang.get;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMasterTenant;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMultitenancyModeEnabled;
import static com.company.product.utils.Utils.getDescription;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.TransporterRemovalFailedAlarm;
import com.company.product.services.transporter.core.event.TransporterRemovedEvent;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveTransporterOperation extends AbstractTransporterOperation {

    @Autowired
    private JobService                   jobService;

    @Autowired
    private BackupService                backupService;

    @Autowired
    private TapeService                  tapeService;

    @Autowired
    private TransporterLoadManagerService  transporterLoadManagerService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    public OperationCheckResponse canRun(CanRemoveTransporterRequest request) throws TransporterServiceException {

        try {
            TransporterHost th = request.getTransporterHost();

            // Items found by more than one check are kept once, according to the set's equality.
            Set<Identifiable> blockingItems = new HashSet<Identifiable>(10);

            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(th, Job.FILTER_TYPE.ALL));
            blockingItems.addAll(response.getBlockingJobs());

            // Jobs the load manager currently has assigned to this host are loaded by id and count
            // as blockers.
            List<Long> runningJobIds = transporterLoadManagerService.getAssignedJobs(th);
            List<Job> runningJobs = gr.get(Job.class, runningJobIds);
            blockingItems.addAll(runningJobs);

            List<BackupRepository> repositories = backupService.getRepositoriesReferencedBy(th);
            blockingItems.addAll(repositories);

            List<TapeDevice> tapeDevices = tapeService.getDevicesReferencedBy(th);
            blockingItems.addAll(tapeDevices);

            // Tenants using the host block removal only for the master tenant in multitenancy
            // mode.
            if (isMultitenancyModeEnabled() && isMasterTenant())
                blockingItems.addAll(th.getTenants());

            // The integration may return null, which adds no blockers.
            OperationCheckResponse checkResponse = getIntegration(th).canContinueRemoval(request);
            if (checkResponse != null) {
                blockingItems.addAll(checkResponse.getBlockingItems());
            }

            if(th.getIsProxyTransporter()) {
                // A proxy transporter is also blocked by discovery items reached through it, on
                // top of those that use it directly below.
                List<DiscoveryItem> discoveryItems = hypervisorDiscoveryService.getDiscoveryItemsViaProxyTransporter(th);
                blockingItems.addAll(discoveryItems);
            }

            List<DiscoveryItem> discoveryItems = hypervisorDiscoveryService.getDiscoveryItemsUsingTransporter(th);
            blockingItems.addAll(discoveryItems);

            // a child tenant can not remove a transporter that has a master tenant vid
            if (!request.isFromMasterTenant() && isMultitenancyModeEnabled() && !isMasterTenant() && th.getMasterTenantVid() != null) {
                // The host itself is listed as the blocker, so the response is refused with a
                // visible reason.
                blockingItems.add(th);
            }

            // The third argument is true only when no blocker was found. The list order follows
            // the set's iteration order, not the order of the checks.
            return new OperationCheckResponse(new ArrayList<>(blockingItems), null, blockingItems.isEmpty());
        }
        catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public void run(RemoveTransporterRequest request) throws TransporterServiceException {
        doRemoveTransporter(request);
    }

    private void doRemoveTransporter(RemoveTransporterRequest request) throws TransporterServiceException {
        
        LockResult lock = null;
        // The host is reattached outside the try block, so a failure here is thrown as is, with no
        // alarm. Inside the try block, th is already set for the alarm even if locking fails.
        TransporterHost th = gr.reattach(request.getInstance());
        boolean silent = request.isSilent();

        try {

            // An exclusive lock on the host object with the DELETE_TRANSPORTER reason.
            lock = lockObjectOnlyExclusively(th, toLockOwner(get("services.transporter.lock.removal")), LOCK_REASON.DELETE_TRANSPORTER);
            th = gr.reattach(th);

            alerter.clearAlarmsForItem(th);

            // The lambda needs an effectively final copy because th is reassigned above.
            TransporterHost finalTh = th;
            gr.write(() -> {
                TransporterHost innerTh = gr.reattach(finalTh);
                jobService.removeTransporterInfoFromJobs(finalTh);
                // The pending-deploy state is read from finalTh, while innerTh is the instance
                // that gets destroyed and removed.
                boolean deployIsPending = finalTh.getStateInfo().getChangeStatus().deployIsPending();

                // Destruction is scheduled when it is requested outright, or when
                // destroy-if-pending is requested and a deploy is still pending. With isDestroy
                // false, isDestroyDeployIsPending true and a pending deploy, destroy is scheduled.
                if((request.isDestroyDeployIsPending() && deployIsPending) || request.isDestroy())
                    scheduleDestroy(innerTh);
                // Removal happens in the same write block, after the job references have been
                // cleared.
                gr.removeAndFlush(innerTh);
            });

            // A silent request marks the event as transient.
            alerter.eventInfo(SOURCE.TRANSPORTER, new TransporterRemovedEvent(th).setTransient(silent));
        }
        catch (Throwable t) {
            // If locking itself failed and the request allows skipping, the method returns with no
            // alarm and no exception.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail())
                return;

            alerter.alarmWarning(SOURCE.TRANSPORTER, new TransporterRemovalFailedAlarm(th, getDescription(t)).setTransient(silent));
            throw new TransporterServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }

    private void scheduleDestroy(TransporterHost th) throws Exception {
        getIntegration(th).scheduleDestroy(th);
    }
}
