/*
 * For VMware recovery jobs that have original locations set, walks the job's source objects in
 * execution order. It updates the original location of each object whose selected savepoint has
 * metadata. Each object's savepoint is chosen from the savepoint id in its savepoint vid together
 * with its backup object, and the savepoint metadata is then read as VMware metadata. Any other
 * job is skipped, and any Throwable ends the action with a failed response.
 */
package com.company.product.services.job.run.processing.action.job.recovery;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.savepoint.core.VmwareSavepointMetadata;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(UpdateOriginalMetadata.BEAN_NAME)
@Scope("prototype")
public class UpdateOriginalMetadata extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "UpdateOriginalMetadata";
    
    @Autowired private JobService jobService;
    @Autowired private SavepointService savepointService;
    @Autowired private JobObjectService jobObjectService;
    
    /**
     * Uses a writable transaction, since original locations are updated inside the loop.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            // The job comes from the JobExecution loaded by the context's execution id, not from
            // the context's job object.
            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            // All three conditions below must hold; for example, a VMware REPLICATION job, or a
            // RECOVERY_VMS job with empty original locations, returns skipped.
            Job job = jobExecution.getJob();
            
            // only VMware recovery jobs with original locations are handled
            if (!StringUtils.isEmpty(job.getOriginalLocations()) && job.getHvType() == CommonConstants.HvType.VMWARE && job.getType() == Job.TYPE.RECOVERY_VMS) {
                alerter.l7info("vmware.services.jobrunner.jo.action.original.recovery");
                List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
                for (int i = 0; i < orderedList.size(); i++) {
                    final SourceObject so = orderedList.get(i);
                    // The object's source vid gives the backup object that savepoint selection
                    // works from.
                    BackupObject sourceItem = InventoryUtils.getExisting(gr, so.getSourceVid());
                    // The second element of the decoded pair is taken as the savepoint id.
                    Pair<String, Long> spInfo = InventoryTypeService.fromVid(so.getSavepointVid());
                    // Objects whose savepoint vid yields no pair pass a null id below.
                    SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
                    Savepoint savePoint = spSelectionResult.getSavepoint();
                    // The metadata is cast to the VMware type, matching the VMware-only condition
                    // above, and it is logged even when null.
                    VmwareSavepointMetadata metaData = (VmwareSavepointMetadata) savepointService.getSavepointMetadata(savePoint);
                    alerter.l7info("vmware.services.jobrunner.jo.action.original.sp.metadata", com.company.product.utils.StringUtils.toString(metaData));
                    if (metaData != null) {
                        // Only objects with savepoint metadata are updated, and the cast requires
                        // each resolved SourceObject to be a JobObject.
                        jobObjectService.updateOriginalLocation((JobObject) so);
                    }
                }
                // Succeeds even when no object had metadata or the job had no objects.
                return RunJobActionResponse.succeeded();
            }
            // Jobs that fail the condition report skipped rather than succeeded.
            return RunJobActionResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
