/*
 * Answers questions about what tape cartridges hold: which backup objects and savepoints are
 * stored on a cartridge, whether a savepoint's parts form a complete set, whether a
 * full-incremental chain is intact, and whether a cartridge may be erased. Recording new backup
 * objects and savepoints is handed to two operation beans, which run either inline or as queued
 * system tasks. isFullySavepoint is the base test the other checks build on: chain walks, erase
 * checks, overwrite dates and expiration updates keep only the savepoints it accepts. Most public
 * methods wrap any failure in TapeBackupServiceException. updateExpiredDate rewrites savepoint
 * expiration dates and then passes the backup object to the cartridge service.
 */
package com.company.product.services.tape.backup.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointResponse;
import com.company.product.services.tape.backup.core.call.CheckBrokenChainResponse;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.operation.AccountTapeBackupObjectOperation;
import com.company.product.services.tape.backup.core.operation.AccountTapeBackupSavepointOperation;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TapeBackupService {
    /**
     * Tape-specific alerter picked by the AlerterTape qualifier; the erase checks write each
     * decision step through its l7info level, so the log shows why a cartridge was or was not
     * erasable.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by enqueue, for the asynchronous branch of the two account methods.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    /**
     * Does the real work for accountBackupObject; this service only chooses between running it
     * inline or queuing it.
     */
    @Autowired
    private AccountTapeBackupObjectOperation accountTapeBackupObjectOperation;
    @Autowired
    private AccountTapeBackupSavepointOperation accountTapeBackupSavepointOperation;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private JobService jobService;
    /**
     * Receives the backup object at the end of updateExpiredDate so cartridge overwrite state can
     * follow the new savepoint dates.
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * The id is checked before the lookup and the result is checked after it, each with its own
     * message key, so the caller never gets a bare null back from this method.
     */
    public BackupObject getExistingBo(final Long id) {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        BackupObject bo = gr.get(BackupObject.class, id);
        ValidationUtils.assertNotNull(bo, "common.no.item");
        return bo;
    }

    /**
     * The task name is resolved from a message key, and every queued task runs under the system
     * account from BasicAccountInfo.createSystem, not under the caller's account.
     */
    private void enqueue(final String taskNameKey, final TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }

    /**
     * In async mode the operation runs in a queued task and this method returns null at once; the
     * caller learns the outcome only through request.success or request.failure. In sync mode the
     * operation's response is returned directly. Any throwable reaching the outer catch, including
     * one raised while queuing, is wrapped in TapeBackupServiceException.
     */
    public AccountTapeBackupObjectResponse accountBackupObject(AccountTapeBackupObjectRequest request) throws TapeBackupServiceException {
        try {
            if (request.isAsync()) {
                // Errors inside the task go to request.failure and are not rethrown, so the outer
                // catch only sees failures that happen while the task is being queued.
                enqueue("services.backup.tape.task.bo.create.name", factory -> {
                    try {
                        accountTapeBackupObjectOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                return accountTapeBackupObjectOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
        // Reached only on the async path; a null result means the work was queued, not that it
        // finished.
        return null;
    }

    /**
     * Same async and sync split as accountBackupObject, using the savepoint operation and its own
     * task name key; null again means the work was queued and the request callbacks report the
     * result.
     */
    public AccountTapeBackupObjectSavepointResponse accountBackupObjectSavepoint(AccountTapeBackupObjectSavepointRequest request) throws TapeBackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.tape.task.sp.create.name", factory -> {
                    try {
                        accountTapeBackupSavepointOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                return accountTapeBackupSavepointOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
        return null;
    }

    /**
     * Applies one condition to every backup object that has at least one tape backup on the
     * cartridge; the reattached cartridge is the one used for the lookup.
     */
    public void updateBackupState(TapeCartridge cartridge, Hierarchical.CONDITION condition) throws TapeBackupServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            backupObjectService.updateState(getListBoByTapeCartridge(cartridge), condition);

        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Copies the backup object's total tape savepoint consumed size into its stats, then saves the
     * stats and the object in that order inside one writable transaction.
     */
    @Transactional(readOnly = false)
    public void updateConsumedSize(BackupObject backupObject) throws TapeBackupServiceException {
        try {
            backupObject = gr.reattach(backupObject);
            BackupObjectStats backupObjectStats = backupObject.getStats();
            backupObjectStats.setConsumed(backupObject.getTotalTapeSavepointConsumedSize());
            gr.save(backupObjectStats);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Runs ordered checks and stops at the first one that fails, logging its reason; only an
     * ONLINE cartridge that passes all of them yields true. With a non-null dateTime the overwrite
     * date must exist and lie strictly before it; a null dateTime skips that test. The response
     * carries the jobs that caused a refusal, or an empty list.
     */
    @Transactional(readOnly = true)
    public CheckEraseCartridgeResponse canEraseCartridge(@NN TapeCartridge cartridge, @N DateTime dateTime) throws TapeBackupServiceException {

        try {
            cartridge = gr.reattach(cartridge);
            boolean canEraseCartridge = false;
            List<Job> blockingJobs = new ArrayList<>();
            DateTime overWritable = getOverWritable(cartridge);
            alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking", overWritable, dateTime));
            // Equal instants also refuse: overWritable 10:00 and dateTime 10:00 gives 10:00 >=
            // 10:00, so the cartridge is not yet erasable. A null overWritable refuses whenever a
            // dateTime is given.
            if (dateTime != null && (overWritable == null || overWritable.getMillis() >= dateTime.getMillis())) {
                alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.overwritable.false"));
            } else if (TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE != cartridge.getStatus() && TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != cartridge.getStatus()) {
                alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.skip", cartridge.getStatus()));
            } else if (cartridge.getProtectedDate() != null) {
                alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.is.protected", cartridge.getProtectedDate()));
            } else if (cartridge.isReadOnlyCartridge()) {
                alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.is.readonly"));
            } else if (cartridge.isCleaningCartridge()) {
                alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.cleaning"));
            } else {
                // Content checks follow in order: jobs using this cartridge's savepoints as
                // sources, then jobs using later savepoints of the same chains, then jobs
                // targeting backup objects whose full savepoints all sit on this cartridge.
                List<BackupObject> tapeBoList = getListBoByTapeCartridge(cartridge);
                List<Savepoint> tapeSpList = getSavepointsByTapeCartridge(cartridge);
                List<String> refSpVidList = new ArrayList<>();
                //Check dependent jobs using the cartridge savepoints as sources
                GetDependentJobsResponse response = jobService.getDependentJobs(new GetDependentJobsRequest().setFilter(Job.FILTER_TYPE.SOURCES).setItemList(tapeSpList));
                // The wider query runs only when the first found nothing, and it replaces the
                // first response, so blockingJobs reflects whichever query ran last.
                if (response.getBlockingJobs().isEmpty()) {
                    List<Savepoint> fullIncList = new ArrayList<>();
                    for (Savepoint sp : tapeSpList) {
                        // A savepoint reached from several cartridge savepoints of one chain is
                        // added more than once; the list goes to the job query as built.
                        fullIncList.addAll(getChainFullIncSavepointsAfter(sp));
                    }
                    response = jobService.getDependentJobs(new GetDependentJobsRequest().setFilter(Job.FILTER_TYPE.SOURCES).setItemList(fullIncList));
                }
                blockingJobs = response.getBlockingJobs();
                if (!blockingJobs.isEmpty()) {
                    List<String> jobVidList = blockingJobs.stream().map(job -> InventoryTypeService.toVid(job)).collect(Collectors.toList());
                    alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.has.job.ref.rp.a.source", CollectionUtils.toString(jobVidList), CollectionUtils.toString(refSpVidList)));
                } else {
                    List<String> singleFullVidList = new ArrayList<>();
                    for (BackupObject bo : tapeBoList) {
                        // Each backup object is queried separately for jobs that use it as a
                        // target; such jobs only matter when the object has no full savepoint
                        // outside this cartridge.
                        response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.TARGETS));
                        if (response.getBlockingJobs().size() > 0) {
                            long countAllFullSp = bo.getSavepoints().stream().filter(sp -> sp.getType() == Savepoint.TYPE.FULL).count();
                            // Counts entries from getSavepointsByTapeCartridge, which never have a
                            // null backup object id, so the unboxing here holds. A savepoint with
                            // several parts on this cartridge is counted once.
                            long countFullSpOnCurrentCartridge = tapeSpList.stream().filter(sp -> sp.getBackupObjectSavepointId().longValue() == bo.getId().longValue() && sp.getType() == Savepoint.TYPE.FULL).map(Savepoint::getId).distinct().count();
                            // Example: an object with 2 full savepoints, both on this cartridge,
                            // blocks (2 == 2); with only 1 of them here it does not (2 != 1). An
                            // object with no full savepoints never blocks, because countAllFullSp
                            // must be above zero.
                            if (countAllFullSp > 0 && (countAllFullSp == countFullSpOnCurrentCartridge)) {
                                singleFullVidList.add(InventoryTypeService.toVid(bo));
                                blockingJobs.addAll(response.getBlockingJobs());
                            }
                        }
                    }
                    if (!singleFullVidList.isEmpty()) {
                        List<String> jobVidList = blockingJobs.stream().map(job -> InventoryTypeService.toVid(job)).collect(Collectors.toList());
                        alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.has.job.ref.last.single.full.rp", CollectionUtils.toString(jobVidList), CollectionUtils.toString(singleFullVidList)));
                    } else {
                        // An OFFLINE cartridge that passes every content check is still reported
                        // as not erasable, with its own log message and an empty job list.
                        if (TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == cartridge.getStatus()) {
                            alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.offline"));
                        } else {
                            canEraseCartridge = true;
                        }
                    }
                }
            }
            alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.erase.checking.finished", canEraseCartridge));
            // Any exception, including one from a job query, is wrapped and thrown rather than
            // turned into a false answer.
            return new CheckEraseCartridgeResponse(canEraseCartridge, blockingJobs);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns true only when the cartridge holds at least one incomplete savepoint and at least
     * one job targets a backup object stored on it. When every savepoint is complete the job query
     * is skipped and the result is false. Job query failures surface as JobServiceException,
     * outside the usual wrapping.
     */
    @Transactional(readOnly = true)
    public boolean canEraseFullCartridgeContainOnlyIncompleteSavepoint(TapeCartridge cartridge) throws TapeBackupServiceException, JobServiceException {
        boolean incompleteSavepoint = containIncompleteBackup(cartridge);
        List<String> listJobVid = new ArrayList<>(0);
        if (incompleteSavepoint) {
            //check has Job ref to BO
            List<BackupObject> backupObjects = getListBoByTapeCartridge(cartridge);
            // All backup objects on the cartridge are sent in one query by their vids, unlike
            // canEraseCartridge, which asks per object.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(InventoryTypeService.toVid(backupObjects), Job.FILTER_TYPE.TARGETS));
            listJobVid = response.getBlockingJobs().stream().map(job -> InventoryTypeService.toVid(job)).collect(Collectors.toList());
        }
        alerter.l7info(Options.prefixedBy(cartridge), Lang.get("services.tape.cartridge.incomplete.backups.erase.checking", incompleteSavepoint, CollectionUtils.toString(listJobVid), cartridge));
        return incompleteSavepoint && listJobVid.size() > 0;
    }

    /**
     * Checks whether any savepoint on the cartridge is incomplete.
     */
    @Transactional(readOnly = true)
    public boolean containIncompleteBackup(TapeCartridge cartridge) throws TapeBackupServiceException {
        // Savepoints without a backup object are already dropped by getSavepointsByTapeCartridge,
        // so they never count, and an empty cartridge gives false. The checked exception from
        // isFullySavepoint is tunnelled out of the lambda as a RuntimeException and wrapped again
        // by the outer catch.
        try {
            List<Savepoint> savepoints = getSavepointsByTapeCartridge(cartridge);

            return savepoints.stream().anyMatch( savepoint -> { {
                    try {
                        return !isFullySavepoint(savepoint);
                    } catch (TapeBackupServiceException e) {
                        throw new RuntimeException(e);
                    }
            }});
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Checks whether the chain is broken: a savepoint is incomplete or does not reference the previous one.
     * A first savepoint that references an earlier one is allowed.
     *
     * @param checkFull  the first one must be full backup
     */
    public CheckBrokenChainResponse isBrokenChain(final List<Savepoint> savepoints, final boolean checkFull) throws TapeBackupServiceException {
        // Sorts the caller's list in place by creation time, so the list passed in is reordered.
        // An empty list fails at get(0) with an unwrapped exception, since this method has no
        // catch.
        savepoints.sort(Comparator.comparing(Savepoint::getCreated));
        boolean isBroken = false;
        String preSpUuid = null;
        String reason = "";
        // With checkFull false the first savepoint may be of any type; with it true a non-full
        // first savepoint breaks the chain before any other test runs.
        if (!checkFull || Savepoint.TYPE.FULL == savepoints.get(0).getType()) {
            for (Savepoint sp : savepoints) {
                if (!isFullySavepoint(sp)) {
                    isBroken = true;
                    reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.sp.partials.invalid", sp.toShortString());
                    break;
                }
                // Each savepoint must name the uuid of the one sorted just before it. Example:
                // full A, incremental B pointing at A, incremental C pointing at A: C fails, and
                // the reason names C and B's uuid. The reason stays empty when the chain holds.
                if (preSpUuid != null && !preSpUuid.equals(sp.getPreviousUuid())) {
                    isBroken = true;
                    reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.pre.sp.invalid", sp.toShortString(), preSpUuid);
                    break;
                }
                preSpUuid = sp.getUuid();
            }
        } else {
            isBroken = true;
            reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.first.sp.invalid");
        }
        return new CheckBrokenChainResponse(isBroken, reason);
    }

    /**
     * Backup object ids from every tape backup on the given cartridges go into a set first, so an
     * object split over several parts or cartridges is loaded once.
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getListBoByTapeCartridge(final TapeCartridge... cartridges) {
        List<TapeBackup> tapeBackups = getListTapeBackupByTapeCartridges(cartridges);
        Set<Long> boIds = tapeBackups.stream().map(tapeBackup -> tapeBackup.getSavepoint().getBackupObjectSavepointId()).collect(Collectors.toSet());
        return gr.get(BackupObject.class, boIds);
    }

    @Transactional(readOnly = true)
    public List<String> getListBoVidsByTapeCartridge(final TapeCartridge... cartridges) {
        List<TapeBackup> tapeBackups = getListTapeBackupByTapeCartridges(cartridges);
        Set<Long> boIds = tapeBackups.stream().map(tapeBackup -> tapeBackup.getSavepoint().getBackupObjectSavepointId()).collect(Collectors.toSet());
        return boIds.stream().filter(Objects::nonNull).map(id -> InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, id)).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<TapeBackup> getListByBackupObject(BackupObject backupObject) {
        return gr.getMultipleByAttribute(TapeBackup.class, null, new Object[]{"savepoint", gr.reattach(backupObject).getSavepoints()});
    }

    /**
     * Orders the tape backups of a savepoint by following the cartridge chain from the last partial part.
     *
     * @param reverse     reverse the order when every part was found in the chain
     * @param strictChain leave out parts that are not in the chain
     */
    @Transactional(readOnly = true)
    public List<TapeBackup> getSortedTapeBackupWithChain(Savepoint savepoint, boolean reverse, boolean strictChain) {
        // Returns the parts of one savepoint ordered along the cartridge chain. Example: last
        // partial on cartridge Z, Z's previous uuid is Y's, Y's previous is X's: the walk builds
        // Z, Y, X, all three are found, and reverse turns it into X, Y, Z. An empty or one-part
        // savepoint comes back unsorted.
        savepoint = gr.reattach(savepoint);
        // The working list is a copy and shrinks as parts are placed, so the savepoint's own
        // collection is never changed.
        List<TapeBackup> tapeBackups = new ArrayList<>(savepoint.getTapeBackups());
        List<TapeBackup> sortedTapeBackups = new ArrayList<>(tapeBackups.size());
        if (tapeBackups.size() == 1)
            return tapeBackups;
        TapeBackup fullySp = null;
        TapeBackup lastPartial = null;
        // Stops at the first part that is either fully contained or the last partial, whichever
        // comes first in the collection's order; only that part anchors the result.
        for (final Iterator<TapeBackup> iterator = tapeBackups.iterator(); iterator.hasNext(); ) {
            final TapeBackup tapeBackup = iterator.next();
            if (tapeBackup.isFullyPart()) {
                fullySp = tapeBackup;
                iterator.remove();
                break;
            } else if (tapeBackup.isLastPartial()) {
                lastPartial = tapeBackup;
                iterator.remove();
                break;
            }
        }
        // A fully contained part makes the others extra: it goes first, and the rest follow only
        // when strictChain is false.
        if (fullySp != null) {
            sortedTapeBackups.add(fullySp);
            if (!strictChain)
                sortedTapeBackups.addAll(tapeBackups);
            return sortedTapeBackups;
        } else if (lastPartial != null) {
            // all parts, including the last partial one
            int count = tapeBackups.size() + 1;
            sortedTapeBackups.add(lastPartial);
            // Each round looks for the part whose cartridge uuid equals the previous uuid of the
            // current part's cartridge, then steps back to it; a round that finds nothing ends the
            // walk, so gaps cannot loop.
            while (tapeBackups.size() != 0) {
                TapeBackup prevTapeBackup = null;
                for (final Iterator<TapeBackup> iterator = tapeBackups.iterator(); iterator.hasNext(); ) {
                    final TapeBackup tapeBackup = iterator.next();
                    if (tapeBackup.getTapeCartridge().getUuid().equals(lastPartial.getTapeCartridge().getPreviousUuid())) {
                        prevTapeBackup = tapeBackup;
                        sortedTapeBackups.add(prevTapeBackup);
                        lastPartial = prevTapeBackup;
                        iterator.remove();
                        break;
                    }
                }
                if (prevTapeBackup == null)
                    break;
            }
            // reverse applies only when every part was linked. Otherwise the order stays
            // last-to-first and unlinked parts are appended only when strictChain is false.
            if (sortedTapeBackups.size() == count) {
                if (reverse) Collections.reverse(sortedTapeBackups);
            } else {
                if (!strictChain)
                    sortedTapeBackups.addAll(tapeBackups);
            }
            return sortedTapeBackups;
        } else {
            //everything else is just add
            return tapeBackups;
        }
    }

    @Transactional(readOnly = true)
    public List<TapeBackup> getListTapeBackupByTapeCartridges(final TapeCartridge... cartridges) {
        return gr.getMultipleByAttribute(TapeBackup.class, null, "tapeCartridge", cartridges);
    }

    @Transactional(readOnly = true)
    public List<TapeBackup> getListTapeBackup(final TapeCartridge cartridge, final Savepoint savepoint) {
        return gr.getMultipleByAttribute(TapeBackup.class, null, "tapeCartridge", cartridge, "savepoint", savepoint);
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getSavepointsByTapeCartridge(TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            // skip savepoints that do not belong to a backup object
            List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, Restriction.withAlias("savepoint"), "tapeCartridge", tapeCartridge);
            return tapeBackups.stream().filter( t-> t.getSavepoint().getBackupObjectSavepointId()!=null).map(TapeBackup::getSavepoint).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countTapeBackup(TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            return gr.getInstanceCount(TapeBackup.class, null, "tapeCartridge",  tapeCartridge);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getCompletedSavepoints(BackupObject bo) throws TapeBackupServiceException {
        try {
            bo = gr.reattach(bo);
            List<Savepoint> completedSavepoints = new ArrayList<>(bo.getSavepoints().size());
            for (Savepoint sp : bo.getSavepoints()) {
                if (isFullySavepoint(sp))
                    completedSavepoints.add(sp);
            }
            return completedSavepoints;
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepoints(final Savepoint savepoint) throws TapeBackupServiceException {
        try {
            final Savepoint spRef = gr.reattach(savepoint);
            if (spRef.getType() == Savepoint.TYPE.FULL) {
                List<Savepoint> chainFullInc = new ArrayList<>(1);
                chainFullInc.add(spRef);
                return chainFullInc;
            }
            BackupObject bo = gr.get(BackupObject.class, spRef.getBackupObjectSavepointId());
            List<Savepoint> savepoints = bo.getSavepoints();
            if (savepoints == null && savepoints.size() == 0)
                return Collections.emptyList();
            List<Savepoint> chainFullInc = new ArrayList<>(5);
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                Savepoint sp = savepoints.get(i);
                if (sp.getCreated().getMillis() <= spRef.getCreated().getMillis()) {
                    if (isFullySavepoint(sp))
                        chainFullInc.add(sp);
                    if (Savepoint.TYPE.FULL == sp.getType())
                        break;
                }
            }
            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the complete savepoints of the full-incremental chain the given savepoint belongs to.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getAllChainFullIncSavepoints(final Savepoint savepoint) throws TapeBackupServiceException {
        // The given savepoint is used as passed, without reattaching, and the backup object's
        // savepoint list is sorted in place. The root full is added without a completeness test;
        // only the savepoints after it are tested. Example: F1, I1, F2, I2, I3 with I2 given
        // yields F2, I2, I3, so later increments are included, unlike getChainFullIncSavepoints.
        try {
            List<Savepoint> chainFullInc = new ArrayList<>(1);
            BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            List<Savepoint> savepoints = bo.getSavepoints();
            savepoints.sort(Comparator.comparing(Savepoint::getCreated));
            Savepoint firstFullSp = null;
            // For a non-full savepoint the root is the latest full created at or before it, found
            // by walking the sorted list backwards.
            if (Savepoint.TYPE.FULL != savepoint.getType()) {
                for (int i = savepoints.size() - 1; i >= 0; i--) {
                    Savepoint sp = savepoints.get(i);
                    if (sp.getCreated().getMillis() <= savepoint.getCreated().getMillis()) {
                        if (Savepoint.TYPE.FULL == sp.getType()) {
                            firstFullSp = sp;
                            chainFullInc.add(firstFullSp);
                            break;
                        }
                    }
                }
            } else {
                firstFullSp = savepoint;
                chainFullInc.add(firstFullSp);
            }

            // No full savepoint at or before the given one means no chain, and the result is
            // empty.
            if (firstFullSp == null)
                return Collections.emptyList();
            for (Savepoint sp : savepoints) {
                if (sp.getCreated().getMillis() > firstFullSp.getCreated().getMillis()) {
                    // The forward scan stops at the next full savepoint, which opens a new chain.
                    if (Savepoint.TYPE.FULL == sp.getType())
                        break;
                    if (isFullySavepoint(sp))
                        chainFullInc.add(sp);
                }
            }
            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the pair (inaccessible, corrupted). Flags already set on the tape backup win and are
     * returned unchanged. Otherwise the savepoint's own state is checked first, then its
     * predecessor: an incremental is inaccessible when its previous uuid is in the inaccessible
     * set, and corrupted when that predecessor cannot be found or is in the corrupted set. The
     * sets are only read, so results depend on what the caller added to them before this call.
     */
    public Pair<Boolean, Boolean> isInaccessibleOrCorruptedSavepoint(TapeBackup tapeBackup,
                                                                     final Set<String> inaccessibleSavepointUuidMap,
                                                                     final Set<String> corruptedSavepointUuidMap) throws TapeBackupServiceException {

        try {
            boolean isInaccessibleSavepoint = tapeBackup.isInaccessible();
            boolean corruptedSp = tapeBackup.isCorrupted();
            if (corruptedSp || isInaccessibleSavepoint)
                return new ImmutablePair<Boolean, Boolean>(isInaccessibleSavepoint, corruptedSp);

            // On this path at most one of the two flags ends up true, because the checks form a
            // single if/else-if chain.
            Savepoint sp = tapeBackup.getSavepoint();
            boolean isIncremental = sp.getType().equals(Savepoint.TYPE.INCREMENTAL);
            if (sp.isNotFound()) {
                isInaccessibleSavepoint = true;
            } else if (isIncremental && sp.getPreviousUuid() != null && inaccessibleSavepointUuidMap.contains(sp.getPreviousUuid())) {
                isInaccessibleSavepoint = true;
            } else if (sp.isCorrupted()) {
                corruptedSp = true;
            } else {
                //Check with previous savepoint
                if (isIncremental && sp.getPreviousUuid() != null) {
                    Savepoint preSavepoint = gr.getSingleByAttribute(Savepoint.class, null, "uuid", sp.getPreviousUuid());
                    if (preSavepoint == null) {
                        corruptedSp = true;
                    } else {
                        if (corruptedSavepointUuidMap.contains(sp.getPreviousUuid())) {
                            corruptedSp = true;
                        }
                    }
                }
            }
            return new ImmutablePair<Boolean, Boolean>(isInaccessibleSavepoint, corruptedSp);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the complete savepoints created at or after the given savepoint, walking back from the newest
     * one until a full backup is reached, sorted by creation time.
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepointsAfter(final Savepoint savepoint) throws TapeBackupServiceException {
        // Example: F1, I1, F2, I2 with I1 given: the scan keeps I2, then F2 and stops, yielding
        // F2, I2. The given savepoint is left out when a later full exists, because the walk stops
        // at the newest full savepoint.
        try {
            final Savepoint spRef = gr.reattach(savepoint);
            BackupObject bo = gr.get(BackupObject.class, spRef.getBackupObjectSavepointId());
            List<Savepoint> savepoints = bo.getSavepoints();
            if (savepoints == null && savepoints.size() == 0)
                return Collections.emptyList();
            List<Savepoint> chainFullInc = new ArrayList<>(5);
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                Savepoint sp = savepoints.get(i);
                if (sp.getCreated().getMillis() >= spRef.getCreated().getMillis()) {
                    if (isFullySavepoint(sp))
                        chainFullInc.add(sp);
                    if (Savepoint.TYPE.FULL == sp.getType())
                        break;
                }
            }
            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getAllChainFullIncSavepoints(TapeCartridge cartridge) throws TapeBackupServiceException {
        List<Savepoint> tapeSpList = getSavepointsByTapeCartridge(cartridge);
        List<Savepoint> savepoints = new ArrayList<>();
        for (Savepoint savepoint: tapeSpList) {
            savepoints.addAll(getAllChainFullIncSavepoints(savepoint));
        }
        return savepoints;
    }

    /**
     * get all DateTime related to chain full-inc included given savepoint
     */
    @Transactional(readOnly = true)
    public Set<DateTime> getSetChainFullIncDateTime(List<Savepoint> savepoints) throws TapeBackupServiceException {
        // Creation times from every chain go into one set, so times shared across chains collapse.
        // Joda DateTime equality also compares chronology, so one instant in two zones yields two
        // entries.
        try {
            Set<DateTime> spSet = new HashSet<>();
            for (Savepoint savepoint : savepoints) {
                spSet.addAll(getAllChainFullIncSavepoints(savepoint).stream().map(Savepoint::getCreated).collect(Collectors.toList()));
            }
            return spSet;
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getParentSavepoints(Savepoint incrementalSp) throws TapeBackupServiceException {
        try {
            return getChainFullIncSavepoints(incrementalSp).stream().filter((sp) -> incrementalSp.getCreated().getMillis() != sp.getCreated().getMillis()).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    public int getSavepointCount(Long[] backupObjectIds) throws TapeBackupServiceException {
        try {
            return gr.getInstanceCount(Savepoint.class, null, "backupObjectSavepointId", backupObjectIds);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public DateTime getLatestSavepoint(Long[] backupObjectIds) throws TapeBackupServiceException {
        try {
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, Restriction.desc("created").max(1), "backupObjectSavepointId", backupObjectIds);
            return savepoints.isEmpty() ? null : savepoints.get(0).getCreated();
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public DateTime getOverWritable(TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            List<Savepoint> savepoints = getSavepointsByTapeCartridge(tapeCartridge).stream()
                    .filter(savepoint -> {
                try {
                    return isFullySavepoint(savepoint);
                } catch (TapeBackupServiceException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
            boolean canNotOverWritable = savepoints.stream().anyMatch(sp -> sp.getExpirationDate() == null);
            if (canNotOverWritable)
                return null;
            Savepoint sp = savepoints.stream().max(Comparator.comparing(Savepoint::getExpirationDate)).orElse(null);
            DateTime expired = sp != null ? sp.getExpirationDate() : null;
            return expired;
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getListBoVidsByTapeDevice(TapeDevice tapeDevice) throws TapeBackupServiceException {
        try {
            List<TapeCartridge> tapeCartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "device", tapeDevice);
            return getListBoVidsByTapeCartridge(tapeCartridges.toArray(new TapeCartridge[0]));
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateExpiredDate(BackupObject targetBo,
                                  final DateTime expiredDate,
                                  final List<Savepoint> savepointsToRemove,
                                  final Map<DateTime, DateTime> expiredMap,
                                  final Set<DateTime> neverExpiredList,
                                  boolean keepForever) throws TapeBackupServiceException {
        try {
            if (targetBo == null)
                return;
            //reattach to get fresh copy
            BackupObject bo = gr.reattach(targetBo);
            if (keepForever) {
                List<Savepoint> savepoints = bo.getSavepoints();
                for (Savepoint sp : savepoints) {
                    sp.setExpirationDate(null);
                }
                gr.save(savepoints);
                //reattach to get fresh copy
                bo = gr.reattach(targetBo);
            } else { // not ForeverAllowed => Update the expired date for savepoints remove
                Set<DateTime> savepointsToRemoveDate = new HashSet(savepointsToRemove.size());
                if (savepointsToRemove.size() > 0) {
                    final List<Savepoint> expiredToday = new ArrayList<>();
                    savepointsToRemove.forEach(sp -> {
                        // Only savepoints that pass the exists check are handled. One already
                        // expired at expiredDate keeps its date and its creation time is not
                        // recorded, but it is still saved.
                        if (gr.exists(Savepoint.class, sp.getId())) {
                            final Savepoint localSp = gr.reattach(sp);
                            if (!localSp.isExpiredSp(expiredDate.getMillis())) {
                                localSp.setExpirationDate(expiredDate);
                                savepointsToRemoveDate.add(localSp.getCreated());
                            }
                            expiredToday.add(localSp);
                        }
                    });
                    gr.save(expiredToday);
                    //reattach to get fresh copy
                    bo = gr.reattach(targetBo);
                }
                // Update the expired date for other savepoints
                List<Savepoint> savepoints = bo.getSavepoints();
                List<Savepoint> futureExpiredSavepoints = new ArrayList<>(0);
                List<Savepoint> neverExpiredSavepoints = new ArrayList<>(0);
                for (Savepoint sp : savepoints) {
                    // expiredMap wins over neverExpiredList when a creation time is in both, and
                    // it also overrides a date set in the first pass.
                    if (expiredMap.containsKey(sp.getCreated())) {
                        sp.setExpirationDate(expiredMap.get(sp.getCreated()));
                        futureExpiredSavepoints.add(sp);
                    } else if (neverExpiredList.contains(sp.getCreated()) && !savepointsToRemoveDate.contains(sp.getCreated())) {
                        sp.setExpirationDate(null);
                        neverExpiredSavepoints.add(sp);
                    }
                }

                if (futureExpiredSavepoints.size() > 0)
                    gr.save(futureExpiredSavepoints);
                if (neverExpiredSavepoints.size() > 0)
                    gr.save(neverExpiredSavepoints);
                //calculate expired date for FULL
                bo = gr.reattach(targetBo);
                savepoints = bo.getSavepoints();
                if (savepoints.size() > 0) {
                    // ascending creation order is required to calculate the expiration of the full backups
                    List<Savepoint> acsSpList = savepoints.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
                    List<Savepoint> expiredFullSavepoints = new ArrayList<>(0);
                    for (Savepoint sp : acsSpList) {
                        if (Savepoint.TYPE.FULL == sp.getType()) {
                            // A full savepoint's date always comes from its chain, overriding
                            // whatever the earlier passes gave it.
                            sp.setExpirationDate(getExpiredDateForFullBackupInChain(sp, acsSpList));
                            expiredFullSavepoints.add(sp);
                        }
                    }
                    gr.save(expiredFullSavepoints);
                }
            }
            // Runs after the savepoint dates are saved, so the cartridge service sees the final
            // dates.
            tapeCartridgeService.updateOverWritableByBo(bo);
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Objects with a repository are never reported. The savepoints are sorted in place by
     * creation; the first one that is flagged corrupted, is incomplete, or is an incremental whose
     * previous uuid differs from the uuid just before it makes the result true. Unlike
     * isBrokenChain, full savepoints are not link-checked and any type may come first.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean hasCorruptedSavepoint(BackupObject bo) throws TapeBackupServiceException {
        bo = gr.reattach(bo);
        if (bo.getRepository() != null)
            return false;
        List<Savepoint> savepoints = bo.getSavepoints();
        savepoints.sort(Comparator.comparing(Savepoint::getCreated));
        String preSpUuid = null;
        for (final Savepoint sp : savepoints) {
            if (sp.isCorrupted() || !isFullySavepoint(sp)) {
                return true;
            } else {//check pre uuid
                if (sp.getType() == Savepoint.TYPE.INCREMENTAL && preSpUuid != null && !preSpUuid.equals(sp.getPreviousUuid())) {
                    return true;
                }
            }
            preSpUuid = sp.getUuid();
        }
        return false;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean hasInaccessibleSavepoint(BackupObject bo) throws TapeBackupServiceException {
        bo = gr.reattach(bo);
        if (bo.getRepository() != null)
            return false;
        for (final Savepoint sp : bo.getSavepoints()) {
            if (!sp.isAccessible())
                return true;
            if (sp.getTapeBackups().stream().anyMatch(tb -> !tb.getTapeCartridge().isAccessible()))
                return true;
        }
        return false;
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean hasCompleteSavepoint(BackupObject bo) throws TapeBackupServiceException {
        bo = gr.reattach(bo);
        if (bo.getRepository() != null)
            return true;
        return bo.getSavepoints().stream().anyMatch(sp -> {
            try {
                return sp.getType() == Savepoint.TYPE.FULL && isFullySavepoint(sp);
            } catch (TapeBackupServiceException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The chain is the root full plus the savepoints after it up to the next full, taken from a
     * list already in ascending creation order. If the newest member has no expiration the full
     * never expires; otherwise it gets the latest expiration in the chain. Example: F on day 5, I1
     * on day 9, I2 on day 7 gives day 9; if I2 has no date the result is null.
     */
    private DateTime getExpiredDateForFullBackupInChain(final Savepoint rootFullSp, final List<Savepoint> savepoints) {
        List<Savepoint> fullChainSavepoints = new ArrayList<>();
        fullChainSavepoints.add(rootFullSp);
        for (Savepoint sp : savepoints) {
            if (sp.getCreated().getMillis() > rootFullSp.getCreated().getMillis()) {
                if (Savepoint.TYPE.FULL == sp.getType())
                    break;
                else
                    fullChainSavepoints.add(sp);
            }
        }
        if (fullChainSavepoints.get(fullChainSavepoints.size() - 1).getExpirationDate() == null)
            return null;
        Savepoint longest = fullChainSavepoints.stream()
                .filter(sp -> sp.getExpirationDate() != null)
                .max(Comparator.comparing(Savepoint::getExpirationDate))
                .orElse(null);
        if (longest != null) {
            return longest.getExpirationDate();
        }
        return null;
    }

    /**
     * Sets the same check state on every tape backup of the cartridge, reattaching and saving each
     * one separately inside the closure passed to gr.write.
     */
    public void updateTapeBackupStateInTapeCartridge(TapeCartridge cartridge, Savepoint.CHECK_STATE state) throws TapeBackupServiceException {
        try {
            gr.write(() -> {
                final TapeCartridge tapeCartridge = gr.reattach(cartridge);
                List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, Restriction.withAlias("savepoint"), "tapeCartridge", tapeCartridge);
                for (TapeBackup tb : tapeBackups) {
                    tb = gr.reattach(tb);
                    tb.setCheckState(state);
                    gr.save(tb);
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean containOnlyUnknownSavepoint(BackupObject bo) throws TapeBackupServiceException {
        try {
            bo = gr.reattach(bo);
            List<Savepoint> savepoints = bo.getSavepoints();
            return !hasCompleteSavepoint(bo) && savepoints.stream().allMatch(s -> s.getType().equals(Savepoint.TYPE.UNKNOWN));
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * True when the part's cartridge has no previous uuid, or when it has one but holds more than
     * one tape backup. Example: a cartridge with a previous uuid holding 3 tape backups gives
     * true; holding only this part it gives false.
     */
    public boolean isFirstTapeBackup(final TapeBackup tapeBackup) throws TapeBackupServiceException {
        try {
            return (boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final TapeBackup localTapeBackup = gr.reattach(tapeBackup);
                    boolean isFirstPart = StringUtils.isEmpty(localTapeBackup.getTapeCartridge().getPreviousUuid());
                    if (!isFirstPart) {
                        isFirstPart = countTapeBackup(localTapeBackup.getTapeCartridge()) > 1;
                    }
                    return (T) Boolean.valueOf(isFirstPart);
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * UNKNOWN type or no parts gives false, and a fully contained part gives true. Otherwise the
     * linked parts decide: a single part must itself be fully contained, and several must start
     * with a part that isFirstTapeBackup accepts and end with the last partial.
     */
    public boolean isFullySavepoint(Savepoint savepoint) throws TapeBackupServiceException {
        try {
            return (boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final Savepoint localSp = gr.reattach(savepoint);
                    boolean isFully = false;
                    if (Savepoint.TYPE.UNKNOWN == localSp.getType() ||
                            localSp.getTapeBackups() == null ||
                            localSp.getTapeBackups().size() == 0) {
                        isFully = false;
                    } else if (localSp.getFullyTapeBackup() != null) {
                        isFully = true;
                    } else {
                        //NOT contain FULL part
                        LinkedList<TapeBackup> linkedList = localSp.getLinkedTapeBackups();
                        if (linkedList == null || linkedList.size() == 0) {
                            isFully = false;
                        } else if (linkedList.size() == 1)
                            isFully = linkedList.getFirst().isFullyPart();
                        else {
                            isFully = isFirstTapeBackup(linkedList.getFirst()) && linkedList.getLast().isLastPartial();
                        }
                    }
                    return (T) Boolean.valueOf(isFully);
                }
            });
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }
}
