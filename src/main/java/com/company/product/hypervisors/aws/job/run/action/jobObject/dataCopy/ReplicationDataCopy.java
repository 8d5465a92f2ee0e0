/*
 * Runs the data-copy step of a replication job for one job object, copying an EC2 instance source
 * toward an AMI target. It checks the job type, builds the plugin job request through
 * AwsReplicationService inside a closure passed to gr.readAndReturn, and sends it to the inherited
 * data-copy call with the plugin job service for the source's hypervisor type. Quiescing is wired
 * into the request only when an agent is recorded for the object. After the call, the target is
 * analyzed on success or stop, and a diff-tracking change is reported only on success. Closing the
 * last plugin call first applies the target to that plugin job.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup of this bean name from the Spring context creates a new
 * instance.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "AwsReplicationDataCopy";

    /**
     * This service is cast to QuiescingServiceImpl when an agent is installed, so another
     * implementation would throw ClassCastException only in that case.
     */
    @Autowired private QuiescingService quiescingService;
    @Autowired private AwsReplicationService replicationService;

    /**
     * Only replication jobs pass the assertSupportedJob check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            // Here the parent context is reached through the object context rather than through
            // the request.
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The start time of the whole job run is used both for the plugin request and for the
            // target analysis below.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            RunDataCopyResponse runDataCopyResponse =
                    runInternal(jobObjectRunContext, executionStartTime, request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Analysis also runs for a stopped copy, with the stopped flag passed along; failed
            // copies skip it.
            if (response.isOk() || response.isStopped()) {
                replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime,
                        jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
                        response.isStopped());
            }

            // The change is reported only after a successful copy and after target analysis; a
            // stopped copy reports nothing.
            if (response.isOk()) {
                request.getJobObjectRunListener()
                        .reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Failures are marked retryable no matter which step threw, including the job type
            // assertion.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Builds the data-copy request for this object and runs it through the inherited data-copy
     * call, passing its response back unchanged.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext context,
            DateTime executionStartTime,
            JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(context,
                executionStartTime,
                getLastFailureReason(context),
                jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        return response;
    }

    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
            final DateTime executionStartTime,
            ExtendedCallResult.REASON lastPluginFailureReason,
            final JobObjectRunListener jobObjectRunListener) throws Exception {
        // The source object is cast to JobObject; a source of another class throws
        // ClassCastException, which run turns into a retryable failure.
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext().getActionState(HypervisorPluginHolder.class);

        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        // The plugin job service is chosen by the hypervisor type recorded in the source info.
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The stop listener is created outside the closure and goes both to the quiescing service
        // and to the plugin request.
        final JobStopListener stopListener = getPluginStopListener();

        // The closure's return value is the plugin job request; the unchecked cast to T matches
        // the declared ExecuteJobRequest.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                // The job is taken from the job object and reattached before its options are read.
                Job job = gr.reattach(jobObject.getJob());
                JobOptions jobOptions = job.getJobOptions();

                JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

                // The source is read as an EC2 instance and used without a null check, since its
                // name is read directly.
                Ec2Instance sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

                // The target AMI is looked up with get and passed to the plugin call without a
                // null check.
                Ami targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

                // The target name is derived from the job type, the job's naming type, the source
                // name and the name set on the job object.
                String targetName = jobOperationUtilityService
                        .createTargetObjectName(job.getType(),
                                jobOptions.getNamingType(),
                                sourceItem.getName(),
                                jobObject.getTargetName());

                // Both names given to the progress listener are the source item's name; the
                // derived target name goes only to the plugin call.
                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(
                        alerter,
                        runAsService,
                        sourceItem.getName(),
                        sourceItem.getName(),
                        accountInfo,
                        jobObjectRunListener);

                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter,
                        runAsService,
                        gr,
                        jobObject,
                        accountInfo);

                // Quiescing is only set up and passed on when an agent is present on the source
                boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);

                // The stop listener is set before init, so the quiescing service already has it
                // when it is initialized with this object's context.
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }

                // Without an agent the plugin call gets null instead of the quiescing service, so
                // no quiescing is requested for that object.
                return (T) replicationService.preparePluginCall(activity,
                        job,
                        jobExecution,
                        jobOptions,
                        jobObject,
                        sourceItem,
                        targetItem,
                        targetName,
                        executionStartTime,
                        progressListener,
                        customStateListener,
                        stopListener,
                        agentInstalled ? quiescingService : null);
            }
        });

        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
        return runDataCopyRequest;
    }

    /**
     * Applies the target to the last plugin job before the inherited close runs, so that data is
     * in place when the superclass closes the call.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
