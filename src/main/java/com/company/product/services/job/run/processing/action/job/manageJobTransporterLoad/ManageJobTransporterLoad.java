/*
 * Registers one job run with the transporter service, records the per-object load results for
 * later actions, and unregisters the run in the post run. The main run reads the execution-step
 * plan that an earlier action stored in the JobRunContext. It keeps only the job's source objects
 * planned to run and sends their request descriptions to the transporter service in execution
 * order, with backups that have child backup objects moved to the end. The returned load results,
 * keyed by object vid, go back into the context as a ManageTransporterLoadState. The post run
 * releases the registration for the job and never reports failure.
 */
package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(ManageJobTransporterLoad.BEAN_NAME)
@Scope("prototype")
public class ManageJobTransporterLoad extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "ManageJobTransporterLoad";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private JobService jobService;

    /**
     * Job types this action accepts; assertSupportedJob checks the reattached job against this set
     * before any object is processed.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.REPLICA_FAILBACK,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.REAL_TIME_REPLICATION
    );

    /**
     * The transaction is read-only, and noRollbackFor keeps a thrown Throwable from marking it for
     * rollback, though every Throwable is caught below and turned into a failed response.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {

            JobRunContext jobRunContext = request.getContext();
            // Requires an ExecutionStepState already stored in the context; its map ties each
            // object vid to that object's planned step.
            ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();

            // The context's job is reattached through the resolver before use, and the reattached
            // instance is what the type check, the ordering and the transporter request all see.
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
            List<RequestDescription> requestDescriptions = new ArrayList<>();
            List<RequestDescription> lastRequestDescriptions = new ArrayList<>();

            // Objects with no step, or with a step whose run type is not RUN, are removed from the
            // local ordered list and get no request description. Example: in the order A, B, C,
            // where A is a backup with child backup objects and B has no step, the descriptions
            // come out as C then A.
            for (Iterator<SourceObject> iterator = orderedList.iterator(); iterator.hasNext(); ) {
                SourceObject so = iterator.next();
                ExecutionStepMetadata stepMetadata = jobObjectToStep.get(InventoryTypeService.toVid(so));
                if (stepMetadata != null && stepMetadata.getRunType()== ExecutionStepMetadata.RUN_TYPE.RUN) {
                    // Backups that have child backup objects are registered after all other objects.
                    if (InventoryTypeService.isBackup(so.getSourceVid())) {
                        // Loads the backup object for the vid to see whether it has child backup
                        // objects, since only those are deferred.
                        BackupObject bo = InventoryUtils.get(gr, so.getSourceVid());
                        if (!bo.getChildBackupObjectUuidList().isEmpty()) {
                            lastRequestDescriptions.add(new RequestDescription(so.getName(), so.getId()).setVid(InventoryTypeService.toVid(so)));
                            continue;
                        }
                    }
                    requestDescriptions.add(new RequestDescription(so.getName(), so.getId()).setVid(InventoryTypeService.toVid(so)));
                } else {
                    iterator.remove();
                }
            }

            // Deferred backups are appended after all others, in the order they were met.
            if (lastRequestDescriptions.size()>0) {
                requestDescriptions.addAll(lastRequestDescriptions);
            }

            // One registration covers every kept object, and the response holds the LoadResults
            // for the request descriptions.
            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);

            // Results are keyed by the vid set on their request description; if two results share
            // a vid, the later one wins.
            Map<String, LoadResult> jobObjectToLoad = new HashMap<>(response.getList().size());
            for (LoadResult loadResult : response.getList()) {
                jobObjectToLoad.put(loadResult.getRequestDescription().getVid(), loadResult);
            }
            // Later actions read this state from the context to find each object's load result.
            jobRunContext.addActionState(new ManageTransporterLoadState(jobObjectToLoad));

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any Throwable, including errors from the transporter, is reported through the
            // alerter and returned as a failed response rather than thrown.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Fixed weight of 1, regardless of the job or its object count.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // Unregisters by job alone, so it needs no state from the main run.
            Job job = gr.reattach(request.getContext().getJob());
            transporterService.unregisterJobRun(job);
        } catch (Throwable t) {
            // Failures while unregistering are only reported, and the post run still returns
            // success.
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
