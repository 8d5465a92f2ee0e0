/*
 * Job-object action for Oracle database recovery jobs that works out which savepoint to recover
 * to, and which database incarnation and control file backup piece the restore needs. run picks
 * the savepoint named by the source object, or the database's last savepoint when none is named,
 * then passes that savepoint's SCN, time and name to getRecoveryInfo. getRecoveryInfo asks
 * getResetIncarnationInfo for the latest and reset incarnation keys. When a reset incarnation is
 * chosen and differs from the latest one, it also searches control file backups for a piece to
 * restore. The resulting SelectRecoveryInfoResponse and the savepoint are both stored as action
 * state on the job object run context.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.call.SelectRecoveryInfoResponse;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError148;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Select recovery information for oracle database or recove database to specific SCN.
 */
@Component(SelectRecoveryInfo.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectRecoveryInfo extends AbstractJobObjectAction implements SupportsMainJoRun {

    public final static String BEAN_NAME = "OracleRmanSelectRecoveryInfo";

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Only recovery jobs for Oracle databases are listed; run checks the job against this set
     * through assertSupportedJob before doing any work.
     */
    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            ProgressListener progress = request.getJobObjectRunListener().getProgressListener();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = request.getContext().getSourceObject();
            // No savepoint vid on the source object means a complete recovery rather than a
            // point-in-time one. The savepoint is still needed below, because its SCN, time and
            // name drive the incarnation and control file selection.
            boolean isCompleteDatabaseRecovery = sourceObject.getSavepointVid() == null;
            final OracleRmanDatabase sourceDatabase = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            OracleRmanDatabaseSavepoint sp = InventoryUtils.get(gr, sourceObject.getSavepointVid());

            // Without a named savepoint, fall back to the most recent savepoint of the source
            // database.
            if (sp == null) {
                sp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() throws Exception {
                        OracleRmanDatabase db = gr.reattach(sourceDatabase);
                        return (T) db.getLastSavepoint();
                    }
                });
            }

            // Neither a named nor a last savepoint exists, so there is no point to recover to:
            // raise an error event with a localized reason and fail without retry.
            if (sp == null) {
                String reason = Lang.get("oracle.rman.services.jobrunner.job.action.savepoint.not.exist");
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, sourceDatabase,
                        eventRenderingService.describe(activity, job.getHvType()), reason));
                return RunJobObjectActionResponse.failed().setCanRetry(false);
            }

            progress.report(5000);
            SelectRecoveryInfoResponse response = getRecoveryInfo(job, sourceDatabase, sp.getScn(),
                    sp.getScnTime(), sp.getName(), isCompleteDatabaseRecovery, getStopListener());

            // Both the computed recovery info and the chosen savepoint are added to the job object
            // run context as action state.
            jobObjectRunContext.addActionState(response);
            jobObjectRunContext.addActionState(sp);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Get database recovery informations.
     *
     * @param job                       job
     * @param database                  database
     * @param recoverScn                recover SCN
     * @param recoverScnTime            recover SCN-time
     * @param recoverName               recover point name
     * @param isCompleteDatabaseRecovery flag - complete (true) or point in time (false) database recovery
     * @return recovery informations response
     * @throws OracleRmanDiscoveryServiceException error
     */
    private SelectRecoveryInfoResponse getRecoveryInfo(Job job, OracleRmanDatabase database,
                                                       Long recoverScn, DateTime recoverScnTime, String recoverName,
                                                       boolean isCompleteDatabaseRecovery, StopListener stopListener)
            throws OracleRmanDiscoveryServiceException {
        // Both keys start at 0, which the response reads as no reset incarnation. If reading
        // incarnations throws, the error is only logged, the keys stay 0 and the control file
        // search below is skipped.
        SelectRecoveryInfoResponse response = new SelectRecoveryInfoResponse();
        Long resetIncarnationKey = Long.valueOf(0);
        Long latestIncarnationKey = Long.valueOf(0);
        String controlFileBackupPieceRestore = null;

        // only for Point in Time recovery
        if (!isCompleteDatabaseRecovery) {
            // For a complete recovery the response's recover SCN stays null.
            response.setRecoverScn(recoverScn);
        }

        try {
            List<OracleRmanDatabaseIncarnation> incarnations =
                    oracleRmanDatabaseService.getDatabaseIncarnations(database, stopListener);
            Pair<Long, Long> resetIncarnationInfo = getResetIncarnationInfo(incarnations, recoverScn,
                    recoverScnTime, isCompleteDatabaseRecovery);
            latestIncarnationKey = resetIncarnationInfo.getOne();
            resetIncarnationKey = resetIncarnationInfo.getTwo();
        } catch (OracleRmanDiscoveryServiceException e) {
            alerter.error(e);
        }

        // A control file backup piece is searched for only when a reset incarnation was chosen and
        // it is not the latest one. For example, latest 3 with reset 2 triggers the search, while
        // reset 0 skips it.
        if (resetIncarnationKey > 0 && !latestIncarnationKey.equals(resetIncarnationKey)) {
            List<OracleRmanBackupInfo> controlFileDatabaseBackups =
                    oracleRmanDatabaseService.getControlFileDatabaseBackups(database, stopListener);
            // First preference is the control file backup whose name equals the savepoint name;
            // the first match in list order wins.
            for (OracleRmanBackupInfo backupInfo : controlFileDatabaseBackups) {
                if (backupInfo.getName().equals(recoverName)) {
                    controlFileBackupPieceRestore = backupInfo.getBackupPiece();
                    break;
                }
            }

            // Second preference is the first backup, in list order, whose SCN time is after the
            // recovery point's SCN time.
            if (controlFileBackupPieceRestore == null) {
                for (OracleRmanBackupInfo backupInfo : controlFileDatabaseBackups) {
                    if (backupInfo.getScnTime().isAfter(recoverScnTime)) {
                        controlFileBackupPieceRestore = backupInfo.getBackupPiece();
                        break;
                    }
                }
            }

            // With no backup piece found, the latest control file SCN is compared to the recovery
            // SCN. If the control file is older, an error event is raised, but the method still
            // returns a response whose backup piece is null.
            if (controlFileBackupPieceRestore == null) {
                Long controlFileScn = oracleRmanDatabaseService.getLatestControlFileScn(database, stopListener);
                if (controlFileScn < recoverScn) {
                    String reason = Lang.get("oracle.rman.services.jobrunner.jo.action.run.recover.control.file" +
                            ".does.not.exist");
                    alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, database,
                            eventRenderingService.describe(activity, job.getHvType()), reason));
                }
            }
        }

        // The keys are set in every case, including 0 values left by a failed incarnation lookup.
        response
                .setCurrentIncarnationKey(latestIncarnationKey)
                .setResetIncarnationKey(resetIncarnationKey)
                .setRestoreControlFileBackupPiece(controlFileBackupPieceRestore);

        return response;
    }

    /**
     * Select available database recovery reset, for point in time recovery also check SCN.
     *
     * @return incarnation keys (latest and reset)
     */
    private Pair<Long, Long> getResetIncarnationInfo(List<OracleRmanDatabaseIncarnation> incarnations,
                                                     Long recoverScn, DateTime recoverScnTime,
                                                     boolean isCompleteDatabaseRecovery) {
        // The latest key is the largest incarnation key seen. The reset key is the first
        // incarnation, in sorted order, whose reset SCN is not above recoverScn and whose reset
        // time is not after recoverScnTime.
        Long latestIncarnationKey = Long.valueOf(0);
        Long resetIncarnationKey = Long.valueOf(0);
        // Sorts the caller's list in place, in reverse of the incarnations' natural ordering, so
        // that ordering decides which qualifying incarnation is reached first.
        incarnations.sort(Collections.reverseOrder());

        for (OracleRmanDatabaseIncarnation incarnation : incarnations) {
            if (incarnation.getIncKey() > latestIncarnationKey) {
                latestIncarnationKey = incarnation.getIncKey();
            }

            // Once a reset key is chosen, the remaining incarnations only feed the latest-key
            // maximum.
            if (resetIncarnationKey > 0) {
                continue;
            }

            // for PointInTime recovery, check also scn
            if (incarnation.getResetScn() > recoverScn || incarnation.getResetTime().isAfter(recoverScnTime)) {
                // Skips incarnations that were reset after the recovery point, whether by SCN or
                // by time.
                continue;
            }

            resetIncarnationKey = incarnation.getIncKey();
        }

        // Example for a point-in-time recovery: incarnations with keys 3, 2 and 1, visited in that
        // order with reset SCNs 900, 500 and 1, and recoverScn 700, give latest 3 and reset 2. The
        // method then returns (3, 2). Had key 3 qualified, it would equal the latest key and be
        // turned into 0. A complete recovery always yields a reset key of 0.
        if (isCompleteDatabaseRecovery || latestIncarnationKey.equals(resetIncarnationKey)) {
            // 0 means no reset incarnation
            resetIncarnationKey = Long.valueOf(0);
        }

        // The first element is the latest key and the second the reset key, in the same order
        // getRecoveryInfo reads them.
        return new ImmutablePair<>(latestIncarnationKey, resetIncarnationKey);
    }

}
