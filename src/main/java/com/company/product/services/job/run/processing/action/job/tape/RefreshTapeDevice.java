/*
 * Main-run action that refreshes tape hardware before the job runs. It takes the target storage of
 * the job's first job object and, if the tape service reports it as a device, refreshes that
 * device. Otherwise it treats the storage as a media pool and refreshes each device of the pool.
 * The onDevice flag decides how strict refreshTapeDevice is: on the job's own device, a detached
 * or busy device or a refresh error fails the action, while for pool devices such problems are
 * only reported.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.event.EventError256;
import com.company.product.services.job.run.processing.action.job.tape.event.EventJoex2;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the target tape device, or every tape device of the target tape media pool, before the job run.
 */
@Component(RefreshTapeDevice.BEAN_NAME)
@Scope("prototype")
public class RefreshTapeDevice extends AbstractJobTapeAction implements SupportsMainRun {

    public final static String BEAN_NAME = "RefreshTapeDevice";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request)
    {
        try {
            Job job = request.getContext().getJob();
            // Only the first job object is taken; its target storage stands for the whole job in
            // the steps below.
            JobObject firstJo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute()
                {
                    Job localJob = gr.reattach(job);
                    return (T) localJob.getObjects().get(0);
                }
            });

            // A null first object means there is nothing to refresh, so the action is skipped
            // rather than failed.
            if (firstJo == null) {
                return RunJobActionResponse.skipped();
            }

            TargetTapeBackupStorage targetStorage = InventoryUtils.get(gr, firstJo.getTargetStorageVid());
            // Anything that is not a device is cast to TapeMediaPool. A storage of another kind
            // makes the cast throw, and the action fails through the handler below.
            if (tapeService.isDevice(targetStorage)) {
                return refreshTapeDevice(job, (TapeDevice) targetStorage, true);
            } else {
                return refreshMediaPool((TapeMediaPool) targetStorage, job);
            }
        } catch (Throwable t) {
            alerter.error(t);
            // Failures that reach this point give a failed response marked as retryable, including
            // an error rethrown for the target device.
            return RunJobActionResponse.failed(Lang.get("services.tape.job.refresh.tape.device.reason.failed")).setCanRetry(true);
        }
    }

    /**
     * Refreshes one device and returns a response; onDevice is true for the job's own target
     * device and false for a media pool member. For example, a detached target device raises an
     * EventError256 alarm and returns a non-retryable failure. A target device that is already
     * refreshing raises EventJoex2 and returns a retryable failure.
     */
    private RunJobActionResponse refreshTapeDevice(Job job, TapeDevice tapeDevice, boolean onDevice) throws Throwable
    {
        try {
            if (!checkAttached(tapeDevice)) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError256(job, tapeDevice));
                if (onDevice) {
                    return RunJobActionResponse.failed(Lang.get("services.tape.job.refresh.tape.device.detached.or.inconsistent")).setCanRetry(false);
                }
            } else if (tapeService.isRefreshing(tapeDevice)) {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex2(job, tapeDevice, Lang.get("services.tape.device.lock.refresh")));
                if (onDevice) {
                    return RunJobActionResponse.failed(Lang.get("services.tape.job.refresh.tape.device.busy")).setCanRetry(true);
                }
            }

            // The refresh itself is delegated to the job service integration that the tape service
            // returns for this device.
            tapeService.getTapeDeviceJobServiceIntegration(tapeDevice).refreshDeviceBeforeJobRun(job, tapeDevice);
        } catch (Throwable t) {
            String key = "services.tape.job.refresh.tape.device.failed";
            // The error is logged with the job and device as prefix before the code decides
            // whether to rethrow it.
            alerter.l7error(Options.prefixedBy(job, tapeDevice), key);
            // only a failure on the target device itself is rethrown, media pool devices are just reported
            if (onDevice) {
                throw t;
            } else {
                alerter.error(t);
            }
        }

        // Pool devices always end here with success, even after an alarm or a logged error.
        return RunJobActionResponse.succeeded();
    }

    private RunJobActionResponse refreshMediaPool(TapeMediaPool tapeMediaPool, Job job) throws Throwable
    {
        // With exactly one device, its response is returned directly. With several, each response
        // is ignored and the result is success. An empty pool refreshes nothing and also succeeds.
        List<TapeDevice> tapeDevices = tapeService.getByMediaPool(tapeMediaPool);
        if (tapeDevices.size() == 1) {
            return refreshTapeDevice(job, tapeDevices.get(0), false);
        }

        for (TapeDevice tapeDevice : tapeDevices) {
            refreshTapeDevice(job, tapeDevice, false);
        }

        return RunJobActionResponse.succeeded();
    }

    private boolean checkAttached(TapeDevice tapeDevice)
    {
        return tapeDevice.getStateInfo().getAttached();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext)
    {
        // Fixed main-run weight of 2.
        return 2;
    }
}
