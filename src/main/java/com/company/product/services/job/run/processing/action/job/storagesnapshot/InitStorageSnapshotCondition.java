/*
 * Decides whether a job run can back up from a storage snapshot and, if it can, creates the shared
 * BackupFromStorageSnapshotInfo that the later storage snapshot actions read. It skips when the
 * job's mode is NONE or every source VM is a template. It collects the VM vids whose execution
 * steps are of RUN type and lets the hypervisor integration map them. It then asks the integration
 * whether their storage supports snapshots and refreshes that storage through the device
 * integration. Only after all of that passes does it build one StorageSnapshotVmInfo per VM, log
 * the result and add the info to the run context. An unsupported storage or a failed refresh goes
 * through the inherited handleActionFailed.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(InitStorageSnapshotCondition.BEAN_NAME)
@Scope("prototype")
public class InitStorageSnapshotCondition
        extends AbstractStorageSnapshotAction {
    public static final String BEAN_NAME = "StorageSnapshotInitCondition";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            CommonConstants.HvType hvType = job.getHvType();
            // The mode is read before the job type is checked; an unsupported type still throws
            // below and ends in the non-retryable failure.
            JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode = job.getJobOptions().getBackupFromStorageSnapshotMode();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE.equals(backupFromStorageSnapshotMode)) {
                return RunJobActionResponse.skipped();
            }

            if (isAllSourceVmTemplate(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            // Only VMs whose execution step is of RUN type count.
            List<String> sourceVmVids = getExecutionVms(jobRunContext);

            // Hypervisor integration picked by the job's HvType; it both maps the vids and answers
            // the support check.
            StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(hvType);
            List<String> vmVids = integration.extractSourceVmVid(sourceVmVids);

            // The mapped list replaces the original only when it is non-empty; if mapping ["vm-1"]
            // returns [], the support check still gets ["vm-1"].
            if (!vmVids.isEmpty()) {
                sourceVmVids = vmVids;
            }

            GetSupportedStorageSnapshotResponse response = integration.getSupportedStorageSnapshot(job, sourceVmVids);

            if (!response.isSupported()) {
                return handleActionFailed(job, jobRunContext, response.getReason());
            }

            // Device integration picked by the storage type that the support response reports.
            StorageSnapshotDeviceServiceIntegration deviceIntegration = integrationLocatorService
                    .getIntegrations(StorageSnapshotDeviceServiceIntegration.class)
                    .get(response.getStorageType());

            try {
                // The storage is refreshed before any state is built, so a failure here leaves
                // nothing in the run context.
                deviceIntegration.refreshStorage(response.getStorageVid());
            }catch (StorageNotFoundException e) {
                String reason = Lang.get("storage.snapshot.services.jobrunner.job.storage.condition.not.found", response.getStorageName(), response.getStorageType().name());
                return handleActionFailed(job, jobRunContext, reason);
            }catch (Throwable t) {
                alerter.error(t);
                String reason = Utils.getMessage(t);
                // Connection failures get a fixed localized reason in place of the raw exception
                // message.
                if (Utils.isConnectionException(t)) {
                    reason = Lang.get("storage.snapshot.services.jobrunner.job.storage.condition.connection");
                }
                return handleActionFailed(job, jobRunContext, reason);
            }


            // One entry per vid, keyed by vid; a vid that appears twice in the list ends up as a
            // single entry.
            ConcurrentMap<String, StorageSnapshotVmInfo> runVms = new ConcurrentHashMap<>();

            for (String sourceVmVid : sourceVmVids) {
                runVms.put(sourceVmVid, new StorageSnapshotVmInfo(sourceVmVid));
            }

            // Snapshot id and name, exported volume and snapshot hypervisor storage fields are
            // left unset here.
            BackupFromStorageSnapshotInfo backupFromStorageSnapshotInfo = new BackupFromStorageSnapshotInfo()
                    .setStorageVid(response.getStorageVid())
                    .setStorageName(response.getStorageName())
                    .setOriginalHypervisorStorageVid(response.getHypervisorStorageVid())
                    .setStorageType(response.getStorageType())
                    .setVms(runVms)
                    .setHostMorId(response.getHostMorId());

            alerter.l7info(Options.prefixedBy(job),
                    "storage.snapshot.services.jobrunner.job.storage.condition.success",
                    backupFromStorageSnapshotInfo.toString());

            // Later actions such as CreateStorageSnapshot and RemoveVmSnapshot read this object
            // back from the run context.
            jobRunContext.addActionState(backupFromStorageSnapshotInfo);

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any other error, including an unsupported job type, gives a non-retryable failure.
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }


    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * Goes through every job object's execution step and keeps the source vid of each RUN-type
     * step; a vid seen in several steps is added each time.
     */
    List<String> getExecutionVms(JobRunContext jobRunContext) {
        List<String> vmVids = new ArrayList<>();

        ExecutionStepState executionStepState = jobRunContext.getActionState(ExecutionStepState.class);
        for (Map.Entry<String, ExecutionStepMetadata> entry : executionStepState.getJobObjectToStep().entrySet()) {
            ExecutionStepMetadata executionStepMetadata = entry.getValue();
            if (ExecutionStepMetadata.RUN_TYPE.RUN == executionStepMetadata.getRunType()) {
                vmVids.add(executionStepMetadata.getSrcInfo().getVid());
            }
        }

        return vmVids;
    }
}
