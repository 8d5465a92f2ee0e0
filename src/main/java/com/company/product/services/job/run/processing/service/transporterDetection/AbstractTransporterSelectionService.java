/*
 * Transporter selection works in two phases. detectTransporters runs once per job and ranks the
 * accessible transporters for the LUs of each source. selectAndLockTransporters runs per job
 * object: it prefers the transporters from detectFixedTransporters, falls back to that ranking,
 * and passes the chosen pair to assignTransporterLoad. assignTransporterLoad reserves load when a
 * load result is given, takes the processing locks and returns them for unlockTransporters to
 * release later; selectAndLockTransportersAgain reuses stored transporter ids and falls back to a
 * fresh selection when either one is gone.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Chooses the transporters that move the data of a job object and reserves them: the transporter
 * load the object needs is assigned, waiting while the transporters are busy, and the chosen
 * transporters are locked for processing. Fixed transporters win: those the job names, the one
 * that serves the source item or its host, and the one of the target repository. Otherwise the
 * detection made at the start of the job ranks the transporters for each source. Subclasses tell
 * how the items of their hypervisor relate to hosts and LUs.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    /**
     * Fitness of a transporter fixed on the host of a source, and of any other one.
     */
    private static final float FIXED_FITNESS = 1.0f;
    private static final float OTHER_FITNESS = 0.5f;

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    protected TransporterService transporterService;

    // ------------------------------------------------------------------------
    // Hooks of the hypervisors
    // ------------------------------------------------------------------------

    protected abstract Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException;

    protected abstract TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException;

    /**
     * Used to find a transporter fixed on the host of the source item; a null host means no
     * host-fixed source transporter.
     */
    protected abstract VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException;

    /**
     * Used for a target storage that is not a backup repository; a null host leaves the target
     * unfixed.
     */
    protected abstract VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException;

    /**
     * The LUs whose vids key the detection map. Detection and findBestTransporter both go through
     * this hook, so they agree on the keys.
     */
    protected abstract Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException;

    /**
     * The transporter that alone can read the source item, or null.
     */
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        // The default suits hypervisors without item-bound transporters; detectFixedTransporters
        // then looks at the source host instead.
        return null;
    }

    /**
     * The transporter installed on the host, which then serves its items, or null.
     */
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        // With this default no transporter is fixed on a host, so every transporter ranks with the
        // lower fitness.
        return null;
    }

    protected VirtualHost getHost(VirtualMachine vm) {
        return gr.reattach(vm).getHost();
    }

    // ------------------------------------------------------------------------
    // Detection
    // ------------------------------------------------------------------------

    /**
     * Ranks the accessible transporters for the LUs of every source: a transporter fixed on the
     * host of the LU first, then the others.
     */
    public TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) {
        try {
            final List<TransporterHost> transporters = getAccessibleTransporters();
            // With no accessible transporter, the response says that none exist before any source
            // object is looked at.
            if (transporters.isEmpty()) {
                return TransporterDetectionResponse.noTransportersExist();
            }
            final TransporterDetectionResponse response = new TransporterDetectionResponse();
            final Map<String, List<TransporterFitnessResult>> luVidToTransporter = new HashMap<>();
            final Map<Long, List<TransporterFitnessResult>> transporterIdToTransporter = new HashMap<>();
            for (SourceObject sourceObject : request.getSourceObjects()) {
                // Checked once per source object. On a stop, the rankings built so far are not
                // returned.
                if (request.isStopped()) {
                    return (TransporterDetectionResponse) response.stopped(Lang.get("services.jobrunner.transporter.detection.stopped"));
                }
                final Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
                if (sourceItem == null) {
                    // A source object whose item no longer resolves gets no ranking.
                    continue;
                }
                for (Identifiable lu : getSourceLuObjects(sourceItem)) {
                    // A later LU with the same vid replaces the earlier ranking.
                    luVidToTransporter.put(InventoryTypeService.toVid(lu), rank(transporters, lu));
                }
            }
            // Every accessible transporter is also listed by its id with the lower fitness, apart
            // from any LU.
            for (TransporterHost transporter : transporters) {
                transporterIdToTransporter.put(transporter.getId(),
                        Collections.singletonList(new TransporterFitnessResult(transporter, OTHER_FITNESS, transporter.getHost())));
            }
            response.setLuVidToTransporter(luVidToTransporter).setTransporterIdToTransporter(transporterIdToTransporter);
            response.ok();
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Any failure, including a hook that throws, fails the whole detection.
            return (TransporterDetectionResponse) new TransporterDetectionResponse().failed(Lang.get("services.jobrunner.transporter.detection.failed"));
        }
    }

    private List<TransporterFitnessResult> rank(List<TransporterHost> transporters, Identifiable lu) throws Exception {
        // Only an LU that is itself a host can have a fixed transporter here. For any other LU,
        // every transporter gets the lower fitness.
        final TransporterHost fixed = lu instanceof VirtualHost ? getFixedTransporterOnHost((VirtualHost) lu) : null;
        final List<TransporterFitnessResult> ranked = new ArrayList<>();
        for (TransporterHost transporter : transporters) {
            boolean isFixed = fixed != null && fixed.getId().equals(transporter.getId());
            ranked.add(new TransporterFitnessResult(transporter, isFixed ? FIXED_FITNESS : OTHER_FITNESS, transporter.getHost()));
        }
        // Sorting uses the natural order of the fitness results.
        Collections.sort(ranked);
        return ranked;
    }

    /**
     * Nothing is deployed for the hypervisors that have no transporters to deploy on demand.
     */
    public void waitForTransporterDeployments(WaitForTransporterDeploymentsRequest request) {
    }

    // ------------------------------------------------------------------------
    // Selection
    // ------------------------------------------------------------------------

    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        // Every throwable from here on, hooks included, gives a failure that can be retried.
        try {
            final SourceObject sourceObject = gr.reattach(request.getSourceObject());
            final Job job = gr.reattach(request.getJob());
            final DetectFixedTransportersResponse fixed = detectFixedTransporters(job, request.getSiteRecoveryAction(),
                    request.getJobType(), request.getHvType(), request.getActivity(), sourceObject);
            // A failed fixed detection gives a failure that cannot be retried.
            if (fixed.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }
            TransporterHost source = fixed.getsTransporterHost();
            if (source == null) {
                // Only a missing fixed source falls back to the detection ranking, or else to any
                // accessible transporter.
                source = findBestTransporter(request.getTransporterDetectionResponse(), sourceObject);
            }
            // Without a fixed target the source transporter also serves the target. The pair may
            // then be one transporter, which is locked only once.
            TransporterHost target = fixed.gettTransporterHost() != null ? fixed.gettTransporterHost() : source;
            // target is null only when source is null, which happens when no accessible
            // transporter was found. This failure can be retried.
            if (source == null || target == null) {
                alerter.l7warn("services.jobrunner.transporter.selection.none", sourceObject.getSourceVid());
                return SelectAndLockTransportersResponse.fail(true, Lang.get("services.jobrunner.transporter.selection.none", sourceObject.getSourceVid()));
            }
            // The options are reattached and may be null. Load is assigned only when the request
            // carries a load result.
            return assignTransporterLoad(job, gr.reattach(request.getOptions()), sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                    request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), source, target);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(true);
        }
    }

    /**
     * A rerun of a job object takes the transporters it had before.
     */
    public SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request) {
        try {
            final TransporterHost source = gr.get(TransporterHost.class, request.getSourceTransporterId());
            final TransporterHost target = gr.get(TransporterHost.class, request.getTargetTransporterId());
            // If either stored transporter no longer exists, a full selection runs with the same
            // request and may pick other transporters.
            if (source == null || target == null) {
                return selectAndLockTransporters(request);
            }
            // No fixed detection runs on this path, so the stored pair is used even if the job
            // options have changed since.
            return assignTransporterLoad(gr.reattach(request.getJob()), gr.reattach(request.getOptions()), gr.reattach(request.getSourceObject()),
                    request.getStopListener(), request.getTransporterLoadResult(), request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), source, target);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(true);
        }
    }

    /**
     * Releases the locks and the load that a selection took.
     */
    public void unlockTransporters(UnlockTransportersRequest request) {
        final SelectAndLockTransportersResponse response = request.getTransporterLockResponse();
        // A null response or lock list unlocks nothing. The load is removed on its own, by the
        // request id of the load result.
        if (response != null && response.getLockContainers() != null) {
            for (LockContainer lockContainer : response.getLockContainers()) {
                transporterService.unlock(lockContainer);
            }
        }
        if (request.getTransporterLoadResult() != null) {
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(request.getTransporterLoadResult().getRequestId()));
        }
    }

    /**
     * The transporters fixed for a source object. A job with custom transporters names both; a
     * source item or its host may have its own transporter, and a repository target is reached
     * through the transporter of the repository.
     */
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job, @N SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType,
                                                                      CommonConstants.HvType hvType, EventConstants.ACTIVITY activity,
                                                                      SourceObject sourceObject) throws Exception {
        // The action's options replace the job's only when both the action and its options exist.
        final JobOptions options = siteRecoveryAction != null && siteRecoveryAction.getOptions() != null
                ? siteRecoveryAction.getOptions() : job.getJobOptions();
        TransporterHost source = null;
        TransporterHost target = null;
        TransporterHost proxy = null;
        // Custom source and target come only from the options. The proxy is read whatever the
        // transporter type is.
        if (options != null && options.getTransporterType() == JobOptions.TRANSPORTER_TYPE.CUSTOM) {
            source = options.getSourceTransporterHost();
            target = options.getTargetTransporterHost();
        }
        if (options != null) {
            proxy = options.getProxyTransporterHost();
        }
        final Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        // The item's own transporter comes before the transporter fixed on its host.
        if (source == null && sourceItem != null) {
            source = getFixedTransporterForSourceItem(sourceItem);
            if (source == null) {
                VirtualHost host = getSourceHost(sourceItem);
                source = host == null ? null : getFixedTransporterOnHost(host);
            }
        }
        // Used only when the object names a target storage. A repository brings its own
        // transporter; any other item is served by the transporter fixed on its host.
        if (target == null && sourceObject.getTargetStorageVid() != null) {
            final Object targetStorage = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
            if (targetStorage instanceof BackupRepository) {
                target = ((BackupRepository) targetStorage).getTransporterHost();
            } else if (targetStorage instanceof Identifiable) {
                VirtualHost host = getTargetHost((Identifiable) targetStorage);
                target = host == null ? null : getFixedTransporterOnHost(host);
            }
        }
        // The flags tell which transporters were found, and the last flag is true when source and
        // target have the same id. Example: custom options that name the same transporter for both
        // give true, true and true for that last flag.
        return new DetectFixedTransportersResponse(source, target, proxy, source != null, target != null, proxy != null,
                source != null && target != null && source.getId().equals(target.getId()));
    }

    /**
     * The fittest accessible transporter for the LUs of the source, or any accessible one.
     */
    private TransporterHost findBestTransporter(@N TransporterDetectionResponse detection, SourceObject sourceObject) throws Exception {
        // Walks the LUs in hook order and, for each LU, its detection list in stored order; the
        // first accessible transporter wins.
        if (detection != null && detection.getLuVidToTransporter() != null) {
            final Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
                for (Identifiable lu : getSourceLuObjects(sourceItem)) {
                    // Accessibility is checked again here, at selection time, rather than taken
                    // from the moment of detection.
                    for (TransporterFitnessResult result : detection.getBestTransporterListFor(InventoryTypeService.toVid(lu))) {
                        if (result.getTransporterHost().isAccessible()) {
                            return result.getTransporterHost();
                        }
                    }
                }
            }
        }
        // The fallback is the first accessible transporter in the order getAll returns them, or
        // null when there is none.
        final List<TransporterHost> transporters = getAccessibleTransporters();
        return transporters.isEmpty() ? null : transporters.get(0);
    }

    private List<TransporterHost> getAccessibleTransporters() {
        final List<TransporterHost> transporters = new ArrayList<>();
        for (TransporterHost transporter : gr.getAll(TransporterHost.class)) {
            if (transporter.isAccessible()) {
                transporters.add(transporter);
            }
        }
        return transporters;
    }

    /**
     * Assigns the load of the disks on the source and the target transporter, waiting while they
     * are busy, then locks both for processing. A stop while waiting gives a stopped response;
     * when the locks cannot be had, the load is given back and the selection can be retried.
     */
    protected SelectAndLockTransportersResponse assignTransporterLoad(Job job, @N JobOptions options, SourceObject sourceObject, @N StopListener stopListener,
                                                                      @N LoadResult loadResult, boolean lockSourceTransporter, boolean lockTargetTransporter,
                                                                      int diskCount, TransporterHost source, TransporterHost target) {
        // Stays empty when no load result is given; only the locks are taken then.
        Map<Long, com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder> allocatedLoad = Collections.emptyMap();
        if (loadResult != null) {
            final Map<Long, LoadDetailsRequestHolder> requestedLoad = new HashMap<>();
            // Source and target are each asked for the disk count as generic tasks. When both are
            // one transporter, the second put replaces the first, so it is asked for only once.
            requestedLoad.put(source.getId(), loadOf(diskCount));
            requestedLoad.put(target.getId(), loadOf(diskCount));
            // The stop listener goes into the request. A STOPPED or CANCELLED result becomes a
            // retryable failure marked as stopped.
            final AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(
                    new AssignTransporterJobLoadRequest(null, stopListener)
                            .setLoadResult(loadResult)
                            .setRequestedLoad(requestedLoad)
                            .setRecoveryJob(job.isRecoveryJob()));
            switch (loadResponse.getResult()) {
                case SATISFIED:
                    allocatedLoad = loadResponse.getAllocatedLoad();
                    break;
                case STOPPED:
                case CANCELLED:
                    return SelectAndLockTransportersResponse.fail(true).stopped();
                default:
                    // Any other load result fails retryably, with a message that names the result.
                    return SelectAndLockTransportersResponse.fail(true, Lang.get("services.jobrunner.transporter.selection.load", loadResponse.getResult()));
            }
        }

        // Holds the locks taken so far, so that a failure on the second lock can release the
        // first.
        final List<LockContainer> locks = new ArrayList<>(2);
        try {
            final LockOwner owner = LockOwner.create(job);
            final LockingConstants.LOCK_REASON reason = getLockReason(job.getType());
            locks.add(transporterService.lockTransporterForProcessing(
                    new LockTransporterForProcessingRequest(source, owner, reason, lockSourceTransporter, false, true)));
            // A transporter shared by source and target is locked only once.
            if (!target.getId().equals(source.getId())) {
                locks.add(transporterService.lockTransporterForProcessing(
                        new LockTransporterForProcessingRequest(target, owner, reason, lockTargetTransporter, false, true)));
            }
        } catch (Throwable t) {
            alerter.error(t);
            // Rolls back: releases what was locked and gives back the load assigned above, then
            // fails retryably.
            for (LockContainer lock : locks) {
                transporterService.unlock(lock);
            }
            if (loadResult != null) {
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
            }
            return SelectAndLockTransportersResponse.fail(true, Lang.get("services.jobrunner.transporter.selection.lock"));
        }
        alerter.l7info("services.jobrunner.transporter.selection.done", sourceObject.getSourceVid(), source.getName(), target.getName());
        // These locks and the allocated load are what unlockTransporters releases later through
        // the response.
        return SelectAndLockTransportersResponse.success(source, target, allocatedLoad, locks);
    }

    private static LoadDetailsRequestHolder loadOf(int diskCount) {
        final Map<TransporterHost.LOAD_TYPE, Integer> load = new HashMap<>();
        // At least one task, even for zero or negative disk counts; 3 disks ask for 3 generic
        // tasks.
        load.put(TransporterHost.LOAD_TYPE.GENERIC_TASK, Math.max(1, diskCount));
        return new LoadDetailsRequestHolder(load);
    }

    /**
     * Static and package-private; job types not listed here get the generic RUN lock reason.
     */
    static LockingConstants.LOCK_REASON getLockReason(Job.TYPE jobType) {
        switch (jobType) {
            case BACKUP:
                return LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
            case BACKUP_COPY:
                return LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
            case REPLICATION:
                return LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN;
            case REAL_TIME_REPLICATION:
                return LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN;
            case RECOVERY_VMS:
                return LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
            case REPLICA_FAILOVER:
                return LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN;
            case REAL_TIME_REPLICA_FAILOVER:
                return LockingConstants.LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN;
            case REPLICA_FAILBACK:
                return LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;
            case RECOVERY_VMS_FROM_TAPE:
                return LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
            case FLASH_BOOT:
                return LockingConstants.LOCK_REASON.FLASH_BOOT;
            default:
                return LockingConstants.LOCK_REASON.RUN;
        }
    }
}
