/*
 * Runs the data-copy step of a replica failover for a Nutanix VM job object. It first checks the
 * job and source object types, then builds the plugin job request from inventory data inside a
 * closure passed to gr.readAndReturn. That request goes, together with the plugin job service
 * chosen by hypervisor type, to the shared runDataCopyCall, and the target is analyzed when the
 * copy succeeded or was stopped. Any throwable is reported and turned into a retryable failure.
 * The run and post-run weights are fixed at 100 and 2 for every context.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.dataCopy.NutanixRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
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

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each bean request rather than sharing
 * one.
 */
@Component("NutanixRecoveryVmDataCopy")
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractDataCopyNutanix {
    @Autowired
    private JobService jobService;
    @Autowired
    private NutanixRecoveryVmService recoveryVmService;

    /**
     * Only replica failover jobs are accepted by the assertSupportedJob check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER);
    /**
     * Only Nutanix VM source objects are accepted by the assertSupportedSourceType check in run.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(NutanixConstants.TYPE.NUTANIX_VM);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            Job job = jobObjectRunContext.getJob();
            // The type checks run before any lookup, and anything they throw ends up in the catch
            // below as a retryable failure.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The cast assumes the source object is a JobObject, and a ClassCastException is
            // caught like any other failure.
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The holder is read from the job-level context's action state rather than created
            // here, and it picks the plugin service by the source's hypervisor type.
            final com.company.product.api.plugin.features.job.JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
            // These final locals are fetched outside the closure so it can capture them.
            final JobStopListener jobStopListener = getPluginStopListener();
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    // The listeners are built with a system account, not the account of the user
                    // who started the job.
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    JobOptions jobOptions = job.getJobOptions();
                    VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    // The target VM name is derived from the job type, the naming type, the source
                    // VM's name and the job object's own target name.
                    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
                    VirtualMachine replicationSourceItem = null;
                    // With mapping mode ALWAYS, the code looks for replication jobs whose targets
                    // include this object's source VID. If exactly one matches, it maps that VID
                    // back to the replication job's source VM. With zero or several matches,
                    // replicationSourceItem stays null and is passed on as null.
                    if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(jobOptions.getNetworkMappingMode())) {
                        List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[]{jobObject.getSourceVid()}, Job.TYPE.REPLICATION);
                        if (sourceJobs.size() == 1) {
                            String sourceVid = jobService.getSourceVidFromTargetVid(sourceJobs.get(0), jobObject.getSourceVid());
                            replicationSourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid);
                        }
                    }
                    // The progress listener gets the source and target VM names and the request's
                    // job object run listener.
                    JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, request.getJobObjectRunListener());
                    JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                    // The unchecked cast to T works because the caller assigns the result to an
                    // ExecuteJobRequest.
                    return (T) recoveryVmService.preparePluginCall(activity, executionStartTime, jobExecution, jobObject, sourceItem, jobObject.getSavepointVid(), targetVmName, replicationSourceItem, false, jobProgressListener, customStateListener, jobStopListener);
                }
            });
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);
            // The plugin request, the plugin service and the job object context all travel to the
            // shared data-copy call in a single request.
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Target analysis is skipped on failure but still runs on a stop, and it is told the
            // step was stopped.
            if (response.isOk() || response.isStopped()) {
                recoveryVmService.analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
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
}
