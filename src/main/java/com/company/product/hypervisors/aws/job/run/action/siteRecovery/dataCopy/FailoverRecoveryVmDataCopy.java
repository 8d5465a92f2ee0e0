/*
 * Runs the failover step that creates an EC2 instance from an AMI through the hypervisor plugin,
 * then registers that instance in inventory. Inside a read closure, run picks the source AMI and
 * optional savepoint based on whether the failover is planned. It then resolves the target name,
 * instance type and key pair, and has recoveryVmService build the plugin request. The request goes
 * through the base class's runDataCopyCall. For succeeded or stopped responses,
 * recoveryVmService.analyzeTargetObject returns the new instance, which is registered as a
 * volatile VM object.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each lookup.
 */
@Component("SiteRecoveryAwsFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class FailoverRecoveryVmDataCopy extends AbstractDataCopy {

    @Autowired
    private AwsRecoveryVmService recoveryVmService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Catches every Throwable, including failures from the post-copy analysis, reports it through
     * the alerter and returns a failed response marked retryable.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            // The start time is the job's start from the run statistics, so every item of one job
            // run passes the same value.
            final DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();

            HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
            SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();
            JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
            ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {

                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                    // The job is reattached inside the read so its options can be loaded.
                    Job job = gr.reattach(context.getJob());
                    JobOptions jobOptions = job.getJobOptions();

                    JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                    SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

                    JobObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();

                    String sourceAmiVid;
                    String savePointVid = null;

                    // A planned failover starts from the AMI that replication produced, the
                    // replication job object's target, and passes no savepoint. An unplanned
                    // failover uses the action object's source vid and savepoint vid.
                    if (request.isPlannedFailover()) {
                        sourceAmiVid = replicationJobObject.getTargetVid();
                    } else {
                        sourceAmiVid = actionObject.getSourceVid();
                        savePointVid = actionObject.getSavepointVid();
                    }

                    Ami sourceItem = (Ami) InventoryUtils.getExisting(gr, sourceAmiVid);

                    // The target name is derived from the job type, the naming type in the job
                    // options, the source AMI's name and the configured target name.
                    String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), actionObject.getTargetName());
                    String targetInstanceType = actionObject.getTargetInstanceType();

                    // The key pair is optional: a null vid or a missing inventory entry leaves the
                    // name null for the plugin call.
                    String targetKeyPairName = null;
                    if (actionObject.getTargetKeyPairVid() != null) {
                        Identifiable targetKeypair = (Identifiable) InventoryUtils.get(gr, actionObject.getTargetKeyPairVid());
                        targetKeyPairName = targetKeypair == null ? null : targetKeypair.getName();
                    }

                    // Progress is reported with the source AMI name and the computed target name.
                    SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, request.getActionItemContext().getProgressListener());
                    SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr, actionObject, accountInfo);
                    SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(request.getJobRunContext());

                    // No quiescing service is passed here, unlike the failback replication step.
                    return (T) recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime, jobExecution, actionObject, sourceItem, savePointVid, actionObject.getComponentMappings(), targetInstanceType, targetKeyPairName, processListener, customStateListener, stopListener);
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

            // A stopped run is also analyzed, with the stopped flag forwarded so the service can
            // tell an interrupted run from a failed one. Any exception from either call falls into
            // the catch below.
            if (response.isSucceeded() || response.isStopped()) {
                Ec2Instance newInstance = (Ec2Instance) recoveryVmService.analyzeTargetObject(runDataCopyResponse, request.getSiteRecoveryObject(), srcInfo, response.isStopped());
                hypervisorDiscoveryService.createVirtualMachineVolatileObject(newInstance);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight() {
        return 100;
    }

    @Override
    public int getPostRunWeight() {
        return 2;
    }

}
