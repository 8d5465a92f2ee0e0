/*
 * Job action that decides the next flash-boot state from the job objects' runtime statuses. It
 * stores that state in the FlashBootJobState shared on the run context, which
 * AnalyzeFlashBootStateBeforeRun adds. Both phases fail when that holder is absent and skip when
 * it is already DISCARDING. If any object is running a VM, the main run moves to RUNNING_VMS, or
 * to DISCARDING when automatic discard applies. The post run then moves to DISCARDING. With no
 * running VM, both set FAILED.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(AnalyzeFlashBootStateAfterRun.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class AnalyzeFlashBootStateAfterRun extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "AnalyzeFlashBootStateAfterRun";

    @Autowired
    protected LicensingService licensingService;

    /**
     * The transaction is read-only, and the state change goes to the in-memory holder, not the
     * database.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        FlashBootJobState stateHolder = jobRunContext.getActionState(FlashBootJobState.class);

        if (stateHolder == null) {
            return RunJobActionResponse.failed();
        }

        if (stateHolder.getState() == FlashBootJobState.STATE.DISCARDING) {
            return RunJobActionResponse.skipped();
        }

        Job job = gr.reattach(jobRunContext.getJob());

        JobOptions jobOptions = job.getJobOptions();

        // Verification counts only when its type is not NONE and the flash-boot verification
        // license property allows it.
        boolean vmVerification = jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE &&
            licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);

        // A null discard option defaults to true, so with licensed verification and no option set,
        // a running VM leads straight to DISCARDING.
        Boolean runAutomaticDiscard = vmVerification && ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);

        // FAILED stays when no object has status RUNNING_VM, including a job with no objects.
        FlashBootJobState.STATE state = FlashBootJobState.STATE.FAILED;
        for (JobObject jobObject : job.getObjects()) {
            JobObjectRuntimeInfo.STATUS status = jobObject.getJobObjectRuntimeInfo().getStatus();
            if (status == JobObjectRuntimeInfo.STATUS.RUNNING_VM) {
                state = runAutomaticDiscard ? FlashBootJobState.STATE.DISCARDING : FlashBootJobState.STATE.RUNNING_VMS;
                break;
            }
        }

        stateHolder.setState(state);

        alerter.l7info("services.jobrunner.job.action.flashboot." +
            "after.run.state", state);
        // Only the main run reports failure for a FAILED state.
        return stateHolder.getState() == FlashBootJobState.STATE.FAILED ? RunJobActionResponse.failed() :
            RunJobActionResponse.succeeded();
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        FlashBootJobState stateHolder = jobRunContext.getActionState(FlashBootJobState.class);

        if (stateHolder == null) {
            return RunJobActionResponse.failed();
        }

        if (stateHolder.getState() == FlashBootJobState.STATE.DISCARDING) {
            return RunJobActionResponse.skipped();
        }

        Job job = gr.reattach(jobRunContext.getJob());

        FlashBootJobState.STATE state = FlashBootJobState.STATE.FAILED;
        for (JobObject jobObject : job.getObjects()) {
            JobObjectRuntimeInfo.STATUS status = jobObject.getJobObjectRuntimeInfo().getStatus();
            if (status == JobObjectRuntimeInfo.STATUS.RUNNING_VM) {
                // In the post run, a running VM always leads to discarding, whatever the
                // verification options.
                state = FlashBootJobState.STATE.DISCARDING;
                break;
            }
        }

        stateHolder.setState(state);

        alerter.l7info("services.jobrunner.job.action.flashboot." +
            "after.post.run.state", state);
        // The post run succeeds even when it has just set FAILED.
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
