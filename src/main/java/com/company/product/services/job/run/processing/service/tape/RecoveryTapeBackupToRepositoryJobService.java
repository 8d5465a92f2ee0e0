/*
 * Works out which savepoints to restore from tape into a repository and stores that list for the
 * recovery actions of this job object. It resolves the source backup object, the optional target
 * backup object and the selected savepoint, which is the explicit one or else the source's last
 * savepoint. A full savepoint is used alone, and an incremental one is expanded into its chain by
 * tapeBackupService. When a target exists, savepoints it already holds are dropped, and the result
 * goes into the context as a RecoveryBackupFromTapeJobObjectState.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Recovery job service for backup from tape mode.
 */
@Service
public class RecoveryTapeBackupToRepositoryJobService extends AbstractRecoveryTapeBackupJobService {

    /**
     * Calculate savepoints for backup
     *
     * @param request parameters with source object, job, parent context
     * @return succeeded response; the savepoints for tape recovery are stored in the context state
     */
    @Override
    public RunJobObjectActionResponse calcRecoverySavepoints(RunJobObjectActionRequest request) throws Exception {
        Job job = request.getContext().getJob();
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        final BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        // The target is optional; when it is null, nothing is filtered and every savepoint of the
        // chain is recovered.
        final BackupObject targetBo = sourceObject.getTargetVid() != null ?
                InventoryUtils.get(gr, sourceObject.getTargetVid()) : null;
        // With no explicit savepoint vid, the source backup object's last savepoint is taken as
        // the selected one.
        final Savepoint selectedSp = sourceObject.getSavepointVid() != null ?
                InventoryUtils.get(gr, sourceObject.getSavepointVid()) : sourceBo.getLastSavepoint();
        List<Savepoint> sourceSavepointChain = new ArrayList<>();
        // Only FULL and INCREMENTAL are accepted; any other type logs an error and returns a
        // failed response before any action state is added to the context.
        if (selectedSp.getType() == Savepoint.TYPE.FULL) {
            sourceSavepointChain.add(selectedSp);
        } else if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
            sourceSavepointChain = tapeBackupService.getChainFullIncSavepoints(selectedSp);
        } else {
            alerter.l7error(Options.prefixedBy(job, sourceObject, selectedSp), "services.tape.job.last.sp.not.found",
                    selectedSp.toShortString());
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
        }
        // The anonymous closure can only capture effectively final locals, and
        // sourceSavepointChain may be reassigned above, so a final copy is taken.
        final List<Savepoint> finalSourceSavepointChain = sourceSavepointChain;
        // The chain order is kept. For example, if the chain has savepoints created at 1000, 2000
        // and 3000 ms and the target holds ones created at 1000 and 2000, only the 3000 ms
        // savepoint remains.
        List<Savepoint> spForRecovery = targetBo == null ?
                new ArrayList<>(sourceSavepointChain) :
                gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        BackupObject localTargetItem = gr.reattach(targetBo);
                        List<Savepoint> targetSpList = localTargetItem.getSavepoints();
                        List<Savepoint> spToAdd = new ArrayList<>(1);
                        // skip savepoints the target already has (matched by creation time)
                        for (Savepoint sp : finalSourceSavepointChain) {
                            // A match is decided only by equal creation time in milliseconds, not
                            // by identity or vid, and each source savepoint is checked against
                            // every target savepoint.
                            boolean exists = targetSpList.stream().anyMatch(spTarget ->
                                    spTarget.getCreated().getMillis() == sp.getCreated().getMillis());
                            if (!exists) {
                                spToAdd.add(sp);
                            }
                        }

                        return (T) spToAdd;
                    }
                });
        if (!spForRecovery.isEmpty()) {
            Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.tape.job.savepoints.recovery.calc",
                    spForRecovery.size(), selectedSp.toShortString(),
                    rootParentSp.toShortString(),
                    spForRecovery.stream().map(Savepoint::toShortString).collect(Collectors.joining(",")));
        } else {
            alerter.l7info("services.tape.job.no.recovery.points");
        }
        // The state is stored even when the list is empty, so later actions always find a list in
        // the context.
        RecoveryBackupFromTapeJobObjectState runJobObjectState =
                new RecoveryBackupFromTapeJobObjectState(spForRecovery);
        request.getContext().addActionState(runJobObjectState);
        return RunJobObjectActionResponse.succeeded();
    }
}
