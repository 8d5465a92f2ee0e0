/*
 * Each method forwards one kind of step report to the collaborator that handles it. Progress goes
 * to the progress listener, object state and logical steps go to the step state listener, and
 * transport modes go to the transport mode listener. Transporter use, applied changes and data
 * copy go to the run statistics, with most of those calls carrying this step's id. The fields are
 * protected so a subclass can copy them from another instance, as the aggregating listener does in
 * its constructor, and can replace the progress listener.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Forwards progress, state, transport and data copy reports of a job
 * execution step to its listeners and run statistics.
 **/
public class JobObjectRunListener {

    protected Long jobExecutionStepId;
    protected ProgressListener progressListener;
    protected StepStateListener stepStateListener;
    protected JobRunStatistics jobRunStatistics;
    protected StepTransportModeListener stepTransportModeListener;
    protected JobExecutionStepService jobExecutionStepService;

    public JobObjectRunListener(Long jobExecutionStepId, ProgressListener progressListener,
        StepStateListener stepStateListener, JobRunStatistics jobRunStatistics,
        StepTransportModeListener stepTransportModeListener, JobExecutionStepService jobExecutionStepService)
    {
        this.jobExecutionStepId = jobExecutionStepId;
        this.progressListener = progressListener;
        this.stepStateListener = stepStateListener;
        this.jobRunStatistics = jobRunStatistics;
        this.stepTransportModeListener = stepTransportModeListener;
        this.jobExecutionStepService = jobExecutionStepService;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Updates the run statistics first, then stores the transporter ids against this step. Source
     * and target must be non-null, because their ids are read for the second call.
     */
    public void reportUsedTransporters(TransporterHost source, TransporterHost target) {
        jobRunStatistics.reportUsedTransporters(source, target);
        jobExecutionStepService.reportUsedTransporters(jobExecutionStepId, source.getId(), target.getId());
    }

    public void reportUsedTransporters(Long sourceTransporterId, Long targetTransporterId) {
        jobRunStatistics.reportUsedTransporters(sourceTransporterId, targetTransporterId);
        jobExecutionStepService.reportUsedTransporters(jobExecutionStepId, sourceTransporterId, targetTransporterId);
    }

    public void reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE type) {
        jobRunStatistics.reportChangeApplied(jobExecutionStepId, type);
    }

    /**
     * The Long totals are unboxed into the report's long fields, so each must be non-null, or a
     * NullPointerException is thrown before anything reaches the statistics.
     */
    public void reportObjectDataCopy(DateTime reportTime, boolean dataCopyFinished,
            Long totalDataCopied, Long totalDataCopiedUncompressed,
            Long totalDataCopiedPrevious, Long totalDataCopiedUncompressedPrevious,
            boolean incompleteSavepoint)
    {
        JobObjectDataCopyReport report = new JobObjectDataCopyReport(reportTime,
                dataCopyFinished, totalDataCopied, totalDataCopiedUncompressed,
                totalDataCopiedPrevious, totalDataCopiedUncompressedPrevious);
        jobRunStatistics.reportJobObjectDataCopy(jobExecutionStepId, report);
    }

    public void reportProgress(int progress) {
        progressListener.report(progress);
    }

    public void reportState(JobExecutionStep.STATE state) {
        stepStateListener.reportJobObjectState(state);
    }

    public void reportTransportModes(Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        stepTransportModeListener.reportTransportModes(transportModes, isSource); 
	}
    
	/**
	 * Returns the step state listener's answer unchanged.
	 */
	public boolean reportTransportLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
		return stepStateListener.reportJobObjectLogicalStep(logicalStepsInfo);
	}

    /**
     * Passes only the finish time and this step's id on; no report object is built.
     */
    public void processChildDataCopyFinish(DateTime finishTime) {
        jobRunStatistics.processChildDataCopyFinish(jobExecutionStepId, finishTime);
    }
}
