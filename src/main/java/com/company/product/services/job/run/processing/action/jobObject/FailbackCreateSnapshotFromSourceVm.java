/*
 * Takes a protective snapshot of the VM referenced by the source object's target VID during a
 * replica failback, then rolls back to it or discards it. The main run creates the snapshot and
 * stores its id in the job object run context. The cleanup run, called after the main run, reads
 * that id back. If the job object did not succeed, it reverts the VM to the snapshot and then
 * destroys it; on success it only destroys it. The context's snapshot id is the state the two
 * methods share, so the main run must come first. Both methods log any exception and return a
 * failure marked as not retryable.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackCreateSnapshotFromSourceVm.BEAN_NAME)
@Scope("prototype")
public class FailbackCreateSnapshotFromSourceVm extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "FailbackCreateSnapshotFromSourceVm";

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected SnapshotService snapshotService;

    private static final Set<Job.TYPE>
            SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // For a failback to a new location no snapshot is taken and the action reports
            // skipped. This run then stores no snapshot id.
            if (job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.NEW_LOCATION) {
                return RunJobObjectActionResponse.skipped();
            }

            SourceObject sourceObject = request.getContext().getSourceObject();
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            // A target VM absent from inventory is not an error: the action skips and records no
            // snapshot id.
            if (vm == null) {
                return RunJobObjectActionResponse.skipped();
            }

            // A failed snapshot call returns a failure with a localized message naming the VM, and
            // no id is stored.
            DoVmSnapshotActionResponse response = snapshotService.createSnapshot(vm);
            if (response.isFailed()) {
                return RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.so.action.create.protective.snapshot.failed", vm.getName()));
            }

            // The id stored here is what runCleanupAfterMainRun acts on. Without it, cleanup skips
            // and leaves the snapshot alone.
            request.getContext().setTemporarySnapshotId(response.getSnapshotId());
            return RunJobObjectActionResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            // setCanRetry(false) marks this failure as not retryable.
            return RunJobObjectActionResponse.failed(e).setCanRetry(false);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            JobObjectRunContext jobObjectRunContext = request.getContext();
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            // Skips when the VM is gone or no snapshot id was recorded, for example after a
            // new-location failback or a failed snapshot call.
            if (vm == null || jobObjectRunContext.getTemporarySnapshotId() == null) {
                return RunJobObjectActionResponse.skipped();
            }

            // When the job object failed, the VM is reverted to the snapshot taken in the main run
            // before that snapshot is destroyed. Destroying it first would leave nothing to revert
            // to.
            if (!request.getContext().isSuccess()) {
                snapshotService.revertToSnapshot(vm, jobObjectRunContext.getTemporarySnapshotId());
                snapshotService.destroySnapshot(vm, jobObjectRunContext.getTemporarySnapshotId());
            } else {
                snapshotService.destroySnapshot(vm, jobObjectRunContext.getTemporarySnapshotId());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e).setCanRetry(false);
        }
    }
}
