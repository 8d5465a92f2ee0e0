/*
 * Runs the data-copy step of a replica failover for one job object whose source type is an EC2
 * instance or an AMI. It checks the job and source types, then builds the plugin job request
 * through AwsRecoveryVmService inside a closure passed to gr.readAndReturn. The request goes to
 * the inherited data-copy call together with the plugin job service for the source's hypervisor
 * type. The result becomes the action response, and the target object is analyzed when the copy
 * succeeded or was stopped. Any throwable along the way is reported to the alerter and returned as
 * a failure that may be retried.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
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
@Component(RecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractRecoveryDataCopy {

    public static final String BEAN_NAME = "AwsRecoveryVmDataCopy";

    @Autowired private AwsRecoveryVmService recoveryVmService;

    /**
     * Only replica failover jobs pass the assertSupportedJob check in run.
     */
    private static final Set<Job.TYPE>     SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER);
    /**
     * Source types accepted by assertSupportedSourceType in run; any other type is rejected before
     * any plugin work starts.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE =
            CollectionUtils.set(AwsConstants.TYPE.AWS_EC2INSTANCE, AwsConstants.TYPE.AWS_AMI);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Every throwable, including failed type assertions and failed casts, ends up in the catch
        // block and becomes a retryable failure.
        try {
            // The parent context supplies the run start time, the plugin holder and the job
            // execution id; the object context supplies the job, source object and source info.
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object is cast to JobObject, so a source of another class throws
            // ClassCastException, which the catch turns into a retryable failure.
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // This is the start time of the whole job run, not of this object, and it is passed on
            // to preparePluginCall.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The plugin job service is chosen by the hypervisor type recorded in the source info.
            JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
            // The stop listener is created outside the closure and handed to the plugin request,
            // so the plugin job can see stop requests for this run.
            JobStopListener jobStopListener = getPluginStopListener();

            // The closure's return value is the plugin job request; the unchecked cast to T
            // matches the declared ExecuteJobRequest.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    // The closure works only on these reattached copies and the freshly loaded
                    // execution, not on the objects captured from the context.
                    Job localJob = gr.reattach(job);
                    JobObject localJobObject = gr.reattach(jobObject);

                    JobExecution localJobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

                    JobOptions jobOptions = localJob.getJobOptions();
                    // Unlike the key pair lookup below, this result is used without a null check,
                    // since its name is read directly.
                    Ami sourceItem = InventoryUtils.getExisting(gr, localJobObject.getSourceVid());

                    // The target name is derived from the job type, the job's naming type, the
                    // source item's name and the name set on the job object.
                    String targetName = jobOperationUtilityService
                            .createTargetObjectName(localJob.getType(),
                                    jobOptions.getNamingType(),
                                    sourceItem.getName(),
                                    localJobObject.getTargetName());
                    String targetInstanceType = localJobObject.getTargetInstanceType();

                    Identifiable keyPair = InventoryUtils.get(gr, localJobObject.getTargetKeyPairVid());
                    // When no key pair is found for the vid, the plugin call gets a null key pair
                    // name.
                    String targetKeyPairName = keyPair == null ? null : keyPair.getName();

                    // Progress reports carry the source and target names and are forwarded to the
                    // run listener supplied with the request.
                    JobProgressListenerImpl progressListener = new JobProgressListenerImpl(
                            alerter,
                            runAsService,
                            sourceItem.getName(),
                            targetName,
                            accountInfo,
                            request.getJobObjectRunListener());

                    JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(
                            alerter,
                            runAsService,
                            gr,
                            localJobObject,
                            accountInfo);

                    // Save point vid and component mappings come straight from the reattached job
                    // object.
                    return (T) recoveryVmService.preparePluginCall(
                            activity,
                            executionStartTime,
                            localJobExecution,
                            localJobObject,
                            sourceItem,
                            localJobObject.getSavepointVid(),
                            localJobObject.getComponentMappings(),
                            targetInstanceType,
                            targetKeyPairName,
                            progressListener,
                            customStateListener,
                            jobStopListener);
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Analysis also runs for a stopped copy, with the stopped flag passed along; failed
            // copies skip it.
            if (response.isOk() || response.isStopped()) {
                recoveryVmService
                        .analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Failures are marked retryable no matter which step threw.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The run step has weight 100 against 2 for the post-run step, so the copy dominates this
        // object's weighting.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
