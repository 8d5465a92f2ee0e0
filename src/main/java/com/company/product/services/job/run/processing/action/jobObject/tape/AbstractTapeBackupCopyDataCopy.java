/*
 * Abstract base for backup copy data copy actions that write to tape, adding tape, scheduling,
 * bandwidth, event mining and repository-to-tape services to the generic backup copy data copy.
 * Its helpers turn a job object action result into a tape job event type. They also fetch the
 * cartridge execution order state from the parent job run context and pull the finished backup
 * copy state out of a failed data copy response.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.BackupCopyDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.bandwidth.JobRunAllocateBandwidthService;
import com.company.product.services.job.run.processing.service.tape.BackupCopyRepositoryToTapeJobService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract class for data copy joa
 *
 */
public abstract class AbstractTapeBackupCopyDataCopy extends BackupCopyDataCopy {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerterTape;
    @Qualifier("SettingsService") @Autowired 
    protected SettingsService settingsService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;
    @Autowired
    protected TapeLibraryService tapeLibraryService;
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;
    @Autowired
    protected EventDataMiningService eventDataMiningService;
    @Autowired
    protected BackupCopyRepositoryToTapeJobService backupCopyRepositoryToTapeJobService;
    @Autowired
    protected JobSchedulingService jobSchedulingService;
    @Autowired
    protected JobRunAllocateBandwidthService jobRunAllocateBandwidthService;

    /**
     * OK, FAILED and STOPPED map one to one; any other result value falls to the default branch
     * and becomes an OK event. A null result throws NullPointerException from the enum switch.
     */
    protected AbstractTapeJobEvent.TYPE convertJobResponseToEventType(RunJobObjectActionResponse jobObjectActionResponse) {
        switch (jobObjectActionResponse.getResult()) {
        case OK:
            return AbstractTapeJobEvent.TYPE.OK;
        case FAILED:
            return AbstractTapeJobEvent.TYPE.FAILED;
        case STOPPED:
            return AbstractTapeJobEvent.TYPE.STOPPED;
        default:
            return AbstractTapeJobEvent.TYPE.OK;
        }
    }

    /**
     * The state is taken from the parent job run context, not the object context, so every job
     * object under that job run reads the state held there.
     */
    protected TapeCartridgeExecutionOrderState getTapeJobState(JobObjectRunContext objectRunContext) {
        return objectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * Returns the last plugin job state only when it is a BackupCopyFinishedJobStateInfo; a null
     * state or any other state type gives null, so callers must handle a null result.
     */
    protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse(RunDataCopyResponse dataCopyContext) {
        if (dataCopyContext.getLastPluginJobState() != null && dataCopyContext.getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo) {
            return (BackupCopyFinishedJobStateInfo) dataCopyContext.getLastPluginJobState();
        }

        return null;
    }

}
