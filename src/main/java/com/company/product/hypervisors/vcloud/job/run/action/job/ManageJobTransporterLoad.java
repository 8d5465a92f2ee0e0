/*
 * Registers a vCloud job run with TransporterService for the source objects that will actually be
 * processed, and releases that registration after the run. run depends on an ExecutionStepState
 * already present in the JobRunContext. It keeps only objects whose step has run type RUN, leaves
 * out vApps and backups made from vApps, and registers the rest as RequestDescriptions. The
 * returned LoadResults are keyed by object vid and stored as ManageTransporterLoadState for later
 * actions. postRun unregisters the job and reports success even when that fails.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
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
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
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

    public static final String BEAN_NAME = "VcloudManageJobTransporterLoad";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private JobService jobService;

    /**
     * Job types accepted by assertSupportedJob in run; a wider set than the one
     * DetectTransporterAvailability uses.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(new Job.TYPE[]{
            Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.RECOVERY_VMS, Job.TYPE.BACKUP_COPY, Job.TYPE.FLASH_BOOT,
            Job.TYPE.REPLICA_FAILBACK, Job.TYPE.RECOVERY_VMS_FROM_TAPE
    });

    /**
     * Runs inside a read-only Spring transaction with noRollbackFor covering every Throwable,
     * though run catches everything itself and returns a failed response.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();

            // ExecutionStepState must have been added to the context by an earlier action; its map
            // from object vid to step metadata decides which source objects take part.
            ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();

            Job job = gr.reattach(jobRunContext.getJob());

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The list is in execution order, so RequestDescriptions are added in that same order.
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
            List<RequestDescription> requestDescriptions = new ArrayList<RequestDescription>();

            Iterator<SourceObject> iterator = orderedList.iterator();
            while (iterator.hasNext()) {
                SourceObject so = iterator.next();
                ExecutionStepMetadata stepMetadata = jobObjectToStep.get(InventoryTypeService.toVid(so));
                // An object with no step, or whose step run type is anything other than RUN, is
                // removed from the list and never registered.
                if (stepMetadata == null || stepMetadata.getRunType() != ExecutionStepMetadata.RUN_TYPE.RUN) {
                    iterator.remove();
                } else {
                    // vApps and backups of vApps are not registered for transporter load
                    if (!VcloudJobUtils.isVapp(so.getSourceVid())) {
                        // For a backup source the BackupObject is loaded to see what it was made
                        // from, and a VCLOUD_VAPP backup is skipped like a live vApp. For example,
                        // given vm1 (RUN), vm2 (no step), vapp1 (RUN) and a backup of vapp1 (RUN),
                        // only vm1 gets a RequestDescription.
                        if (InventoryTypeService.isBackup(so.getSourceVid())) {
                            BackupObject bo = (BackupObject) InventoryUtils.get(gr, so.getSourceVid());
                            if (bo.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                                continue;
                            }
                        }
                        // The description carries the object's name and id plus its vid, and that
                        // vid is the key used below to map results back.
                        requestDescriptions.add(new RequestDescription(so.getName(), so.getId()).setVid(InventoryTypeService.toVid(so)));
                    }
                }
            }

            RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
            // Registration happens even when requestDescriptions is empty, for example when every
            // running object is a vApp.
            RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);

            // Results are indexed by the vid set on each RequestDescription; if two results share
            // a vid, the later one in the list replaces the earlier one.
            Map<String, LoadResult> jobObjectToLoad = new HashMap<String, LoadResult>(response.getList().size());
            for (LoadResult lr : response.getList()) {
                jobObjectToLoad.put(lr.getRequestDescription().getVid(), lr);
            }

            // Stored in the context so actions that run after this one can look up the load result
            // for each object vid.
            jobRunContext.addActionState(new ManageTransporterLoadState(jobObjectToLoad));

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            Job job = gr.reattach(request.getContext().getJob());

            transporterService.unregisterJobRun(job);

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
        }
        //it's only transport mode release, so failures can be ignored
        return RunJobActionResponse.succeeded();
    }

    /**
     * Fixed weights of 1 for both the main run and the post run, regardless of context.
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

}
