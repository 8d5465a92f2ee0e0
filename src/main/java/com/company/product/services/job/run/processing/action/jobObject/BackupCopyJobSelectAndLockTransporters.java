/*
 * Reserves transporter load for one backup copy job object on the transporter host of the source
 * backup's repository and on that of the target repository. The reservation uses the LoadResult
 * that the job-level ManageTransporterLoadState keeps per source object vid. The main run builds a
 * load map sized by the disk count of the last savepoint and asks TransporterService to assign it.
 * On success it stores the load response and a SelectAndLockTransportersResponse in the job object
 * context, then reports both host ids. Cleanup removes the load by request id, and post run
 * cancels a request that is still waiting. Every phase turns a Throwable into a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * locks and unlocks transporter load for source and target repository of backup
 * use the job run context's 'sourceObjectToLoad' to assign load for given object
 */
@Component(BackupCopyJobSelectAndLockTransporters.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class BackupCopyJobSelectAndLockTransporters extends AbstractJobObjectAction
        implements SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {

    public final static String BEAN_NAME = "BackupCopyJobSelectAndLockTransporters";
    /**
     * Used by all three phases: assigning in run, removing in cleanup and cancelling in post run.
     */
    @Autowired
    protected TransporterService transporterService;

    private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);
            // This job-level state supplies the per-object LoadResult. Without it the run throws,
            // and the catch turns that into a retryable failure.
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            if (transporterLoadState == null)
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // The key is the vid of the reattached source object. If the map has no entry,
            // loadResult is null and is passed on to the assign request as it is.
            LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            Map<Long, LoadDetailsRequestHolder> loadMap = new HashMap<>();
            // An array, because the lambda below can only capture effectively final variables but
            // still needs to hand both host ids back out.
            final Long[] usedTransporters = new Long[2];

            SourceObject so = gr.reattach(request.getContext().getSourceObject());
            //determine the disk count of the backup to copy
            BackupObject sourceBo = InventoryUtils.get(gr, so.getSourceVid());
            // The target storage vid names the repository directly, while the source host is
            // reached through the source backup's repository.
            BackupRepository targetBr = InventoryUtils.get(gr, so.getTargetStorageVid());
            final TransporterHost sourceTransporter = gr.reattach(sourceBo.getRepository()).getTransporterHost();
            final TransporterHost targetTransporter = targetBr.getTransporterHost();

            // The backup object is fetched again inside the read block so that its last savepoint
            // and disk list are read within that block.
            gr.read(() -> {
                BackupObject localSourceBo = InventoryUtils.get(gr, so.getSourceVid());
                Savepoint lastSp = localSourceBo.getLastSavepoint();
                // One GENERIC_TASK unit per virtual disk. For example, 4 disks request 4 units,
                // while no savepoint or an empty disk list still requests 1.
                final int diskCount = lastSp != null && lastSp.getVirtualDisks().size() > 0 ? lastSp.getVirtualDisks().size() : 1;
                loadMap.put(sourceTransporter.getId(),
                        new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
                // When both repositories share a host, the map gets one entry, so the host is
                // asked for diskCount once. Hosts 7 and 9 give {7: 4, 9: 4}; hosts 7 and 7 give
                // {7: 4}.
                if (!sourceTransporter.getId().equals(targetTransporter.getId()))
                    loadMap.put(targetTransporter.getId(),
                            new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));

                // Both ids are recorded even when equal; the listener call at the end gets them in
                // source, target order.
                usedTransporters[0] = sourceTransporter.getId();
                usedTransporters[1] = targetTransporter.getId();
            });
            // The step shows WAITING for the length of the assign call and goes back to RUNNING
            // right after it returns, whatever the result.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(
                    new AssignTransporterJobLoadRequest(loadResult, loadMap, false, null)
            );
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);

            AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
            // SATISFIED continues. STOPPED or CANCELLED yields a stopped response with no reason.
            // Any other result is a retryable failure whose reason includes the result value.
            if (loadResponseResult == AssignTransporterLoadResponse.RESULT.SATISFIED) {
                // everything is fine
            } else if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED ||
                    loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED)
                return RunJobObjectActionResponse.stopped();
            else {
                String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.not.satisfied", loadResponseResult);
                return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(reason);
            }

            // Context state is added only after SATISFIED, so a failed or stopped run leaves no
            // load response on the job object.
            jobObjectRunContext.addActionState(loadResponse);
            jobObjectRunContext.addActionState(
                    SelectAndLockTransportersResponse.success(
                            sourceTransporter,
                            targetTransporter,
                            loadResponse.getAllocatedLoad(),
                            null
                    )
            );

            request.getJobObjectRunListener().reportUsedTransporters(usedTransporters[0], usedTransporters[1]);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * A fixed weight that does not depend on the context.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 3;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            assertSupportedJob(jobObjectRunContext.getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
            if (transporterLoadState != null) {
                LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(sourceObject));
                if (loadResult != null)
                    transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
