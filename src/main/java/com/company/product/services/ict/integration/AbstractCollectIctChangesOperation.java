/*
 * Runs the per-source-object checks of an ICT run and gathers what they find. collectChanges calls
 * checkSourceObjectForIct for each source object. That method rejects vids of foreign types, then
 * hands the request to the subclass's doCheckSourceObjectForIct, which can combine protected
 * helpers such as updateSourceItem, checkReplication and checkLatestSavepoint.
 * postprocessCheckResponse folds their CheckResults into one run verdict and one retry verdict.
 * Flags, unavailable items and modifications are written straight onto the shared response as each
 * check proceeds. Hooks such as isSourceItemValid, isSourceDiskExtend and shouldAddNewDiskMapping
 * give permissive defaults here.
 */
package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RETRY;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RUN;
import com.company.product.services.ict.events.ReplicaVmNotAvailableRunAlarm;
import com.company.product.services.ict.events.SourceItemNotAvailableRunAlarm;
import com.company.product.services.ict.events.SourceItemNotFoundRunAlarm;
import com.company.product.services.ict.events.VmDisksExtendedAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.CheckRequest;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Checks the source objects of a job or site recovery action against the inventory before they
 * are processed (infrastructure change tracking): whether the source item, its backup, savepoint
 * and replica still exist and are accessible, and whether the source machine got new or larger
 * disks. Each check gives a run and retry verdict; the modifications it finds (items removed, disks
 * added) are collected for the apply operation of the hypervisor type.
 */
public abstract class AbstractCollectIctChangesOperation {

    @Autowired
    protected GenericResolver gr;

    /**
     * Receives both the alarms raised during job runs and the l7 log lines of failed or incomplete
     * checks.
     */
    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    /**
     * Supplies the JobTypeDescriptor that the alarms carry, built from the activity, the hv type
     * and the source vid.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Read only for the skip-new-disk setting.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * The type enum of the source items this operation handles. Backup objects are handled by every
     * operation.
     */
    protected abstract Class<? extends Enum> getValidTypeClass();

    /**
     * Called by checkSourceObjectForIct after the vid type has been accepted.
     */
    protected abstract RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException;

    /**
     * A vid that matches neither the operation's type enum nor ResourceConstants.TYPE is refused
     * with an IctServiceException wrapping FeatureNotSupportedException, before any
     * hypervisor-specific code runs. Inside collectChanges that exception is caught and logged
     * like any other failure.
     */
    public RunIctOnSourceObjectResponse checkSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        String sourceVid = request.getSourceObject().getSourceVid();
        if (!InventoryUtils.isVidOfTypeClass(getValidTypeClass(), sourceVid) && !InventoryUtils.isVidOfTypeClass(ResourceConstants.TYPE.class, sourceVid)) {
            throw new IctServiceException(new FeatureNotSupportedException(Lang.get("services.job.ict.unsupported.source", sourceVid)));
        }
        return doCheckSourceObjectForIct(request);
    }

    /**
     * Checks every source object; the ones with modifications are returned. A source object whose
     * check fails is logged and left out.
     */
    public CheckIctChangesResponse collectChanges(Identifiable sourceObjectParent, List<? extends SourceObject> sourceObjects,
            IctService.REASON reason, EventConstants.ACTIVITY activity) {
        List<IctModificationItem> modifications = new ArrayList<>();
        for (SourceObject sourceObject : sourceObjects) {
            // Catching Throwable keeps one failing source object from stopping the others. That
            // object simply contributes no modification.
            try {
                RunIctOnSourceObjectResponse response = checkSourceObjectForIct(new RunIctOnSourceObjectRequest()
                        .setSourceObject(sourceObject).setSourceObjectParent(sourceObjectParent).setReason(reason).setActivity(activity));
                // Objects whose checks found nothing produce no item, so a run with no findings
                // returns an empty list and the callers skip apply.
                if (response.getModificationEvents() != null && !response.getModificationEvents().isEmpty()) {
                    modifications.add(new IctModificationItem(sourceObjectParent, sourceObject, response.getModificationEvents()));
                }
            } catch (Throwable t) {
                alerter.l7error(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent), "services.job.ict.check.failed",
                        sourceObject.getName(), t.getMessage());
            }
        }
        return new CheckIctChangesResponse(modifications);
    }

    /**
     * request.getSourceObject() must not be null here, because its vid is read to fill sourceVid.
     */
    protected CheckRequest toCheckRequest(RunIctOnSourceObjectRequest request) {
        return new CheckRequest()
                .setSourceObject(request.getSourceObject())
                .setSourceVid(request.getSourceObject().getSourceVid())
                .setSourceObjectParent(request.getSourceObjectParent())
                .setIgnoreParentEntityStateDuringIct(request.isIgnoreParentEntityStateDuringIct())
                .setReason(request.getReason())
                .setActivity(request.getActivity());
    }

    /**
     * Sets the most severe run and retry verdicts of the checks on the response. Run: FAIL over
     * SKIP over FORCE_INITIAL over NEUTRAL; retry: PROHIBITED over FORCED over NEUTRAL.
     */
    protected void postprocessCheckResponse(RunIctOnSourceObjectResponse response, List<CheckResult> checkResults) {
        // Run and retry are compared independently, so the final pair can come from different
        // results, and a result of equal severity never replaces the current one. Example: the
        // response starts at NEUTRAL/NEUTRAL and the results are (SKIP, PROHIBITED), null, (FAIL,
        // FORCED). Run goes to SKIP, then to FAIL. Retry goes to PROHIBITED, which the later
        // FORCED cannot replace.
        for (CheckResult result : checkResults) {
            if (result == null) {
                continue;
            }
            if (severity(result.getRun()) > severity(response.getRun())) {
                response.setRun(result.getRun());
            }
            if (severity(result.getRetry()) > severity(response.getRetry())) {
                response.setRetry(result.getRetry());
            }
        }
    }

    /**
     * Checks the source item of the request in the inventory: it must exist, be accessible and be
     * valid. New disks of a source machine are reported as modifications, and so are disks that
     * grew compared with the replica.
     */
    protected CheckResult updateSourceItem(CheckRequest request, RunIctOnSourceObjectResponse response) throws Exception {
        Identifiable parent = request.getSourceObjectParent();
        SourceObject sourceObject = request.getSourceObject();
        String sourceVid = request.getSourceVid();
        // Alarms are raised only for JOB_RUN; other reasons still fill in flags and modifications
        // but stay silent.
        boolean jobRun = IctService.REASON.JOB_RUN.equals(request.getReason());
        Job job = ictOperationUtilityService.getJob(parent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(parent);
        JobTypeDescriptor descriptor = eventRenderingService.describe(request.getActivity(), hvType, sourceVid);

        // The checks run in the order missing, invalid, not available, disks, and the first
        // failure returns, so a missing item never reaches the validity hook.
        SourceItem sourceItem = (SourceItem) InventoryUtils.get(gr, sourceVid);
        if (sourceItem == null) {
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
            // When no source object is given, the vid doubles as the display name.
            response.addToModification(new RemoveSourceItemModification(sourceVid,
                    sourceObject == null ? sourceVid : sourceObject.getName(), RemoveSourceItemModification.CAUSE.MISSING_IN_DB));
            if (jobRun && sourceObject != null) {
                alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotFoundRunAlarm(job, sourceObject, descriptor));
            }
            // A missing item fails and is never retried.
            return new CheckResult(RUN.FAIL, RETRY.PROHIBITED);
        }

        if (!isSourceItemValid(sourceItem)) {
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID);
            response.addToModification(new RemoveSourceItemModification(sourceVid, sourceItem.getName(),
                    RemoveSourceItemModification.CAUSE.SOURCE_ITEM_INVALID));
            if (jobRun) {
                showInvalidSourceItemAlarm(sourceItem, job, request.getActivity(), hvType);
            }
            // An invalid item is skipped rather than failed, and it is still not retried.
            return new CheckResult(RUN.SKIP, RETRY.PROHIBITED);
        }

        // With ignoreParentEntityStateDuringIct set, only the item's own condition counts.
        // Otherwise the item and all its ancestors are walked and the topmost abnormal one is
        // reported, for example an inaccessible host rather than the machine on it.
        NotAvailableItemInfo notAvailable = request.isIgnoreParentEntityStateDuringIct()
                ? (sourceItem.getCondition().isNormal() ? null : new NotAvailableItemInfo(sourceItem, sourceItem.getCondition()))
                : whatParentIsNotAccessible(sourceItem);
        if (notAvailable != null) {
            response.addToNotAvailableLus(sourceVid, notAvailable);
            // The removal depends on the source item's own NOT_FOUND condition, even when an
            // ancestor was reported. Other abnormal conditions only record the item as
            // unavailable, with a forced retry.
            if (sourceItem.getCondition().isNotFound()) {
                response.addToModification(new RemoveSourceItemModification(sourceVid, sourceItem.getName(),
                        RemoveSourceItemModification.CAUSE.INACCESSIBLE_ON_HOST));
            }
            if (jobRun) {
                alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotAvailableRunAlarm(job, sourceItem, notAvailable.getCondition(), descriptor));
            }
            return new CheckResult(RUN.FAIL, RETRY.FORCED);
        }

        // The disk checks need both a virtual machine and a source object, because new disks are
        // found through the object's mappings and the replica through its target vid.
        if (sourceItem instanceof VirtualMachine && sourceObject != null) {
            checkNewDisks(sourceObject, parent, (VirtualMachine) sourceItem, job, request.getActivity(), descriptor, response);
            // A replica that is missing, or is not a virtual machine, just skips the growth check;
            // this method does not fail because of it.
            Object replica = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (replica instanceof VirtualMachine && isSourceDiskExtend((VirtualMachine) sourceItem, (VirtualMachine) replica)) {
                response.addToModification(new VmDisksExtendedAlarm(job, sourceItem));
            }
        }
        return CheckResult.neutral();
    }

    /**
     * Checks that the backup used as a source still exists and is accessible.
     */
    protected CheckResult updateSourceBo(Identifiable sourceObjectParent, String sourceVid, EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response) throws Exception {
        // Unlike updateSourceItem, both failures here only log a warning, whatever the reason, and
        // an inaccessible backup queues no removal.
        BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceVid);
        if (bo == null) {
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
            response.addToModification(new RemoveSourceItemModification(sourceVid, sourceVid, RemoveSourceItemModification.CAUSE.MISSING_IN_DB));
            alerter.l7warn(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent), "services.job.ict.bo.not.found", sourceVid);
            return new CheckResult(RUN.FAIL, RETRY.PROHIBITED);
        }
        if (!bo.isAccessible()) {
            // The backup itself is listed as INACCESSIBLE; its parents are not examined.
            response.addToNotAvailableLus(sourceVid, new NotAvailableItemInfo(bo, Hierarchical.CONDITION.INACCESSIBLE));
            alerter.l7warn(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent), "services.job.ict.bo.inaccessible", bo.getName());
            return new CheckResult(RUN.FAIL, RETRY.FORCED);
        }
        return CheckResult.neutral();
    }

    /**
     * Checks the savepoint a job restores or replicates from: the backup must exist, and so must
     * the savepoint, the one selected on the source object when useSelectedSavepoint is set, else
     * the latest one.
     */
    protected CheckResult checkLatestSavepoint(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            SourceObject sourceObject, Identifiable sourceObjectParent, boolean checkBackup, boolean checkSavepoint,
            boolean useSelectedSavepoint) throws Exception {
        // Sources that are not backup objects pass untouched, so this can be called for every
        // source.
        if (!InventoryUtils.is(ResourceConstants.TYPE.BACKUP_OBJECT, sourceObject.getSourceVid())) {
            return CheckResult.neutral();
        }
        BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());
        // Without checkBackup, a missing backup passes too, and the savepoint then goes unchecked.
        if (bo == null) {
            if (checkBackup) {
                alerter.l7warn(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent), "services.job.ict.bo.not.found",
                        sourceObject.getSourceVid());
                return new CheckResult(RUN.FAIL, RETRY.PROHIBITED);
            }
            return CheckResult.neutral();
        }
        if (checkSavepoint) {
            // A selected savepoint vid that resolves to nothing yields null and fails the check;
            // there is no fallback to the latest savepoint.
            Savepoint savepoint = useSelectedSavepoint && sourceObject.getSavepointVid() != null
                    ? (Savepoint) InventoryUtils.get(gr, sourceObject.getSavepointVid())
                    : bo.getLastSavepoint();
            if (savepoint == null) {
                alerter.l7warn(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent), "services.job.ict.savepoint.not.found",
                        bo.getName());
                return new CheckResult(RUN.FAIL, RETRY.PROHIBITED);
            }
        }
        return CheckResult.neutral();
    }

    /**
     * Checks the replica of a replication source: a missing replica is made again with an initial
     * run, an inaccessible one fails the run until it is back.
     */
    protected CheckResult checkReplication(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        // Without a target vid there is no replica to check.
        if (sourceObject.getTargetVid() == null) {
            return CheckResult.neutral();
        }
        Identifiable target = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetVid());
        // instanceof is also false for a null lookup, so a deleted replica and a vid that resolves
        // to something else both force an initial run. Retry stays NEUTRAL, so this verdict alone
        // never asks for a retry.
        if (!(target instanceof VirtualMachine)) {
            alerter.l7warn(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent), "services.job.ict.replica.not.found",
                    sourceObject.getTargetVid());
            return new CheckResult(RUN.FORCE_INITIAL, RETRY.NEUTRAL);
        }
        VirtualMachine replica = (VirtualMachine) target;
        // Any non-normal condition fails the run with a forced retry; the alarm is raised only on
        // JOB_RUN.
        if (!replica.getCondition().isNormal()) {
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                Job job = ictOperationUtilityService.getJob(sourceObjectParent);
                JobTypeDescriptor descriptor = eventRenderingService.describe(activity, ictOperationUtilityService.getHvType(sourceObjectParent),
                        sourceObject.getSourceVid());
                alerter.alarmError(EventConstants.SOURCE.ICT, new ReplicaVmNotAvailableRunAlarm(job, replica, sourceObject, descriptor));
            }
            return new CheckResult(RUN.FAIL, RETRY.FORCED);
        }
        return CheckResult.neutral();
    }

    /**
     * A neutral hook: every source passes in this base version.
     */
    protected CheckResult checkBackup(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        return CheckResult.neutral();
    }

    protected CheckResult checkRecovery(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        // Recovery requires both the backup and the savepoint, and prefers the savepoint selected
        // on the source object.
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, true);
    }

    /**
     * A source the product has stopped supporting is reported when the job runs; the run goes on.
     */
    protected CheckResult checkUnsupportedProtectionAlarm(IctService.REASON reason, EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        // The base version raises nothing and returns neutral.
        return CheckResult.neutral();
    }

    /**
     * The topmost item, from the given one up to the root, whose condition is not normal; null when
     * all are normal.
     */
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        // The walk does not stop at the first abnormal item: each later one overwrites it, so the
        // one closest to the root wins. Example: machine abnormal, host normal, cluster abnormal
        // gives the cluster.
        Hierarchical lastNotAccessible = null;
        for (Hierarchical current = item; current != null; current = current.getParent()) {
            if (!current.getCondition().isNormal()) {
                lastNotAccessible = current;
            }
        }
        return lastNotAccessible instanceof Identifiable
                ? new NotAvailableItemInfo((Identifiable) lastNotAccessible, lastNotAccessible.getCondition())
                : null;
    }

    /**
     * Every item counts as valid here, so the SKIP branch of updateSourceItem is reached only when
     * this is overridden.
     */
    protected boolean isSourceItemValid(SourceItem sourceItem) {
        return true;
    }

    /**
     * Raises the alarm of an invalid source item; the hypervisor types that have invalid items
     * raise theirs.
     */
    protected void showInvalidSourceItemAlarm(SourceItem sourceItem, Job job, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        // This base version only logs a warning, without job or activity context.
        alerter.l7warn("services.job.ict.si.invalid", sourceItem.getName());
    }

    /**
     * Whether a disk of the source machine grew larger than the replica's; the hypervisor types
     * that compare disks tell.
     */
    protected boolean isSourceDiskExtend(VirtualMachine sourceVm, VirtualMachine targetVm) {
        // While this returns false, updateSourceItem never queues a VmDisksExtendedAlarm.
        return false;
    }

    protected boolean shouldAddNewDiskMapping(SourceObject sourceObject, Identifiable sourceObjectParent, VirtualMachine sourceVm,
            VmVirtualDisk vd, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response) throws Exception {
        // Every unmapped disk is reported unless the skip-new-disk setting is on.
        return !shouldSkipNewDisk();
    }

    /**
     * The setting that keeps disks added to a source machine out of its jobs.
     */
    protected boolean shouldSkipNewDisk() {
        // A null or missing setting counts as false, because only Boolean.TRUE matches.
        return Boolean.TRUE.equals(settingsService.getBooleanValue(SettingsConstants.SYSTEM_JOB_ICT_SKIP_NEW_DISK, false));
    }

    /**
     * Disks of the source machine that none of the source object's mappings covers are new.
     */
    private void checkNewDisks(SourceObject sourceObject, Identifiable parent, VirtualMachine vm, Job job, EventConstants.ACTIVITY activity,
            JobTypeDescriptor descriptor, RunIctOnSourceObjectResponse response) throws Exception {
        List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();
        // A source object without mappings, or a machine without a disk list, reports nothing.
        if (mappings == null || mappings.isEmpty() || vm.getVirtualDisks() == null) {
            return;
        }
        // Mappings are keyed by source vid, and each disk's vid comes from
        // InventoryTypeService.toVid before the lookup. Example: mappings for disks A and B on a
        // machine with A, B and C report only C.
        Set<String> mapped = new HashSet<>();
        for (ComponentMapping mapping : mappings) {
            mapped.add(mapping.getSourceVid());
        }
        for (VmVirtualDisk disk : vm.getVirtualDisks()) {
            String diskVid = InventoryTypeService.toVid(disk);
            // The short-circuit means shouldAddNewDiskMapping is asked only about unmapped disks.
            if (!mapped.contains(diskVid) && shouldAddNewDiskMapping(sourceObject, parent, vm, disk, activity, response)) {
                response.addToModification(new VmNewDiskAddedAlarm(job, diskVid, vm, descriptor));
            }
        }
    }

    /**
     * Ranks used by postprocessCheckResponse; NEUTRAL, and any value not listed, rank 0.
     */
    private static int severity(RUN run) {
        switch (run) {
            case FAIL:
                return 3;
            case SKIP:
                return 2;
            case FORCE_INITIAL:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Same ranking for retry; NEUTRAL and any value not listed rank 0.
     */
    private static int severity(RETRY retry) {
        switch (retry) {
            case PROHIBITED:
                return 2;
            case FORCED:
                return 1;
            default:
                return 0;
        }
    }
}
