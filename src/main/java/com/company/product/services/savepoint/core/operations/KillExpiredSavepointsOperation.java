/*
 * Removes expired savepoints in one pass that runs as the system user. run guards the pass with a
 * non-blocking lock. prepareMapSavepointRemoval reads the expired savepoints and loads the backup
 * objects they belong to. For each object, getMapSavepointByBackupObject and getSavepointsToRemove
 * decide which savepoints to drop. removeExpiredSavepoints then hands each object's list to the
 * savepoint integration for its hypervisor type, and failures are only logged through the backup
 * alerter.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(KillExpiredSavepointsOperation.BEAN_NAME)
@Scope("prototype")
public class KillExpiredSavepointsOperation {
    /**
     * Bean name under which Spring hands out a new prototype instance on each lookup.
     */
    public static final String BEAN_NAME = "killExpiredSavepointsOperation";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private BackupService backupService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Held for the duration of one pass. The field belongs to each prototype instance, so it only
     * stops overlapping run calls on the same instance.
     */
    private final Lock REMOVAL_SAVEPOINTS_CLEANUP_LOCK = new ReentrantLock();

    /**
     * One timestamp, taken at the start, serves both as the expiry cut-off and as the tag on every
     * log line of the pass.
     */
    public void run() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                DateTime currentDateTime = new DateTime();
                alerter.l7info("services.savepoint.expired.remove.process.starts", new Object[]{currentDateTime});
                // tryLock returns at once. When a pass is already running, this one logs busy and
                // returns before the try block, so it neither logs finished nor unlocks a lock it
                // does not hold.
                if (!REMOVAL_SAVEPOINTS_CLEANUP_LOCK.tryLock()) {
                    alerter.l7info("services.savepoint.expired.remove.process.busy", new Object[]{currentDateTime});
                    return null;
                }
                try {
                    removeExpiredSavepoints(currentDateTime);
                } catch (Throwable t) {
                    alerter.l7info("services.savepoint.expired.remove.process.failed",
                            new Object[]{currentDateTime, Utils.getLogDescription(t)});
                } finally {
                    // this will be logged on success or error
                    alerter.l7info("services.savepoint.expired.remove.process.finished", new Object[]{currentDateTime});
                    REMOVAL_SAVEPOINTS_CLEANUP_LOCK.unlock();
                }
                return null;
            }
        }.runAsSystemNoException();
    }

    /**
     * Visits backup objects in HashMap order, which is unspecified. Each object gets its own try
     * block, so a failed integration lookup, cast or removal is logged for that object and the
     * loop goes on.
     */
    private void removeExpiredSavepoints(final DateTime expirationDatetime) throws Exception {
        Map<BackupObject, List<Savepoint>> savepointMap = prepareMapSavepointRemoval(expirationDatetime);
        if (null == savepointMap || savepointMap.size() == 0) {
            return;
        }

        List<BackupObject> candidates = new ArrayList<>(savepointMap.keySet());

        alerter.l7info("services.savepoint.expired.remove.process.start",
                new Object[]{expirationDatetime, candidates.size()});

        for (BackupObject target : candidates) {
            List<Savepoint> sps = savepointMap.get(target);

            try {
                this.alerter.l7info(Options.prefixedBy(target),
                        "services.savepoint.expired.remove.process.bo.start",
                        new Object[]{
                                expirationDatetime,
                                CollectionUtils.toString(
                                        sps.stream()
                                                .map(Savepoint::toString2)
                                                .collect(Collectors.toList())
                                )
                        });

                // resolve the integration by the hypervisor type of the backup object
                SavepointProcessingIntegration integration = this.integrationLocatorService
                        .getIntegrations(SavepointProcessingIntegration.class)
                        .get(((HypervisorTypeAware) target).getHvType());

                // The integration returns the savepoints it actually removed. An empty result
                // means none of the candidates were removed, and it is logged apart from success.
                Collection<String> removedSavepointList = integration.removeSavepoints(
                        target,
                        sps,
                        BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION);

                if (removedSavepointList.isEmpty()) {
                    this.alerter.l7info(Options.prefixedBy(target),
                            "services.savepoint.expired.remove.process.bo.not.removed",
                            new Object[]{
                                    expirationDatetime,
                                    CollectionUtils.toString(
                                            sps.stream()
                                                    .map(Savepoint::toString2)
                                                    .collect(Collectors.toList())
                                    )
                            });
                } else {
                    this.alerter.l7info(Options.prefixedBy(target),
                            "services.savepoint.expired.remove.process.bo.removed",
                            new Object[]{
                                    expirationDatetime,
                                    CollectionUtils.toString(removedSavepointList)
                            });
                }
            } catch (Throwable t) {
                this.alerter.l7info(Options.prefixedBy(target),
                        "services.savepoint.expired.remove.process.bo.failed",
                        new Object[]{expirationDatetime, Utils.getLogDescription(t)});
            }
        }
    }

    /**
     * Builds the removal plan inside gr.readAndReturn and returns an empty map when nothing has
     * expired. The expired query only picks which backup objects to examine. Each object's list is
     * all of its savepoints minus those kept by getSavepointsToRemove.
     */
    private Map<BackupObject, List<Savepoint>> prepareMapSavepointRemoval(final DateTime expirationDatetime) throws Exception {

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<Savepoint> expiredSavepoints = savepointDao.getExpiredSavepointsOlderThan(expirationDatetime);

                if (0 == expiredSavepoints.size()) {
                    alerter.l7info("services.savepoint.expired.remove.process.none", new Object[]{expirationDatetime});
                    return (T) Collections.emptyMap();
                } else {
                    alerter.l7info("services.savepoint.expired.remove.process.sp.list",
                            new Object[]{
                                    expirationDatetime,
                                    CollectionUtils.toString(
                                            expiredSavepoints.stream()
                                                    .map(Savepoint::toString2)
                                                    .collect(Collectors.toList())
                                    )
                            });
                }

                // Savepoints without a backup object id are skipped. Several expired savepoints of
                // one object repeat its id, which changes nothing in an IN criterion.
                List<Long> boIdList = expiredSavepoints.stream()
                        .filter(s -> !Objects.isNull(s.getBackupObjectSavepointId()))
                        .map(Savepoint::getBackupObjectSavepointId)
                        .collect(Collectors.toList());

                // Only backup objects that still have a repository are loaded, and the later
                // bo.getRepository() call depends on that.
                List<FilterCriterion> filterCriterionList = new ArrayList<>();
                filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, boIdList));
                // repository is not null
                filterCriterionList.add(FilterCriterion.create(
                        FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL));

                Filter filter = Filter.create().setCriteria(filterCriterionList);

                List<BackupObject> backupObjects = gr.getList(BackupObject.class, filter).getList();

                alerter.l7info("services.savepoint.expired.remove.process.bo.list",
                        new Object[]{expirationDatetime, CollectionUtils.toString(backupObjects)});

                // Read once for the whole pass. When false, getSavepointsToRemove also keeps each
                // object's newest savepoint.
                boolean canRemoveBoUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
                alerter.l7info("services.savepoint.expired.remove.process.can.remove.bo.used.by.job",
                        new Object[]{expirationDatetime, canRemoveBoUsedByJob});

                Map<BackupObject, List<Savepoint>> removalMap = new HashMap<>();

                Map<String, List<String>> logRemovalMap = new HashMap<>();

                for (BackupObject bo : backupObjects) {

                    // Repositories that support immutable object lock are judged against the
                    // repository's own clock, others against the pass start time. This reference
                    // time decides both protection and immutable-lock survival.
                    DateTime repositoryTime = bo.getRepository().isImmutableObjectLockSupported() ? backupRepositoryService.getRepositoryTime(bo.getRepository()) : expirationDatetime;

                    Map<DateTime, Savepoint> spMap = getMapSavepointByBackupObject(bo);
                    if (spMap == null) continue;

                    List<Savepoint> removeSpList = getSavepointsToRemove(spMap, canRemoveBoUsedByJob, repositoryTime);
                    // Objects with nothing to remove get no entry, so removeExpiredSavepoints
                    // never receives an empty list.
                    if (removeSpList.size() > 0) {
                        removalMap.put(bo, removeSpList);
                        logRemovalMap.put(bo.toString(), removeSpList.stream().map(sp -> sp.toString2()).collect(Collectors.toList()));
                    }
                }


                alerter.l7info("services.savepoint.expired.remove.process.will.remove",
                        new Object[]{expirationDatetime, logRemovalMap.toString()});

                return (T) removalMap;
            }
        });
    }

    /**
     * Indexes an object's savepoints by creation time, so created must be non-null for the sort.
     * Sorting by created, then by expiration date with nulls last, and keeping the first per
     * timestamp keeps the earliest expiry among savepoints with the same creation time. Example:
     * two savepoints created at 10:00, expiring at 12:00 and never; the 12:00 one is kept and the
     * other is left out of the plan entirely.
     */
    private Map<DateTime, Savepoint> getMapSavepointByBackupObject(BackupObject bo) throws BackupObjectServiceException {
        Map<DateTime, Savepoint> spMap = new HashMap<>();
        List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
        savepoints = savepoints.stream().sorted(Comparator.comparing(Savepoint::getCreated).thenComparing(Savepoint::getExpirationDate, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
        for (Savepoint s : savepoints) {
            if (!spMap.containsKey(s.getCreated())) {
                spMap.put(s.getCreated(), s);
            }
        }
        return spMap;
    }

    /**
     * Decides which savepoints of one object survive and returns the rest. Its expirationDatetime
     * parameter receives the caller's reference time. It removes the survivors from the passed
     * map, so afterwards that map no longer holds the full set.
     */
    private List<Savepoint> getSavepointsToRemove(Map<DateTime, Savepoint> spMap,
                                                  boolean canRemoveBoByUsedJob,
                                                  DateTime expirationDatetime) {
        // are we working with full or incremental savepoints?
        boolean hasIncrementalSavepointType = false;
        // A single incremental savepoint switches every retention rule below to chain mode through
        // savepointService.keepSavepointChain.
        for (Savepoint sp : spMap.values()) {
            if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
                hasIncrementalSavepointType = true;
                break;
            }
        }

        // Timestamps are sorted ascending, so the last element is the newest savepoint;
        // keepSavepointChain receives this same list.
        List<DateTime> spIdList = new ArrayList<>(spMap.keySet());
        Collections.sort(spIdList);

        SurvivorsCounter survivors = new SurvivorsCounter();
        StringBuilder logBuilder = new StringBuilder();

        for (int i = 0; i < spIdList.size(); i++) {
            DateTime spId = spIdList.get(i);
            Savepoint savepoint = spMap.get(spId);

            // A protected savepoint is kept through the chain in incremental sets and alone
            // otherwise. An unprotected one whose immutable lock ends strictly after the reference
            // time is kept alone, even in incremental sets. Example: a lock ending at 15:00
            // survives a reference time of 14:00 but not one of 15:00.
            if (savepoint.isSavepointProtected(expirationDatetime)) {
                if (hasIncrementalSavepointType) {
                    savepointService.keepSavepointChain(spId, spMap, spIdList, survivors, RetentionPolicy.ProtectedSavePoint);
                } else {
                    survivors.add(RetentionPolicy.ProtectedSavePoint, spId);
                }

                logBuilder.append("{ " + savepoint.toString2() + " => " + RetentionPolicy.ProtectedSavePoint + " }");

            } else if (savepoint.getImmutableExpired() != null && savepoint.getImmutableExpired().isAfter(expirationDatetime)) {
                survivors.add(RetentionPolicy.KeepImmutableCount, spId);

                logBuilder.append("{ " + savepoint.toString2() + " => " + RetentionPolicy.KeepImmutableCount + " }");
            }
        }

        // Keeps the newest savepoint when backup objects used by a job may not be removed. Reading
        // the last element relies on the object having at least one savepoint. In the incremental
        // branch this rule adds nothing to the debug log.
        if (!canRemoveBoByUsedJob) {
            DateTime lastSavepoint = spIdList.get(spIdList.size() - 1);

            if (hasIncrementalSavepointType) {
                savepointService.keepSavepointChain(lastSavepoint, spMap, spIdList, survivors, RetentionPolicy.LastSavePoint);
            } else {
                survivors.add(RetentionPolicy.LastSavePoint, lastSavepoint);

                Savepoint savepoint = spMap.get(lastSavepoint);

                logBuilder.append("{ " + savepoint.toString2() + " => " + RetentionPolicy.LastSavePoint + " }");
            }
        }

        // The protection log is written only in debug mode, and only when at least one rule fired.
        if (GlobalSettingsService.isDebugMode() && logBuilder.length() > 0) {
            alerter.l7info("services.savepoint.expired.remove.process.sp.protected",
                    new Object[]{expirationDatetime, logBuilder.toString()});
        }

        // Each timestamp from survivors.unique() is removed from spMap. What remains is the
        // removal list, returned in HashMap order rather than time order.
        survivors.unique().forEach((id) -> {
            spMap.remove(id);
        });

        return new ArrayList<>(spMap.values());
    }
}
