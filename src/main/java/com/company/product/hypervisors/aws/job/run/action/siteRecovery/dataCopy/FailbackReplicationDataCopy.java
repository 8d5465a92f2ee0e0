/*
 * Runs a site-recovery failback step that replicates the EC2 instance created by failover through
 * the hypervisor plugin, then records the resulting AMI in inventory. run stamps a start time and
 * builds a plugin ExecuteJobRequest inside a read closure via the replication service. It executes
 * that request through the base class's runDataCopyCall and turns the result into an action-item
 * response. For succeeded or stopped responses, analyzeTargetObject accounts the AMI named by the
 * finished job state and its savepoints, and stores the AMI's vid in the action item context as
 * the temporary AMI vid. closeLastPluginCall reads that vid, when present, to attach the target
 * AMI to the last plugin job before the base class closes it.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemProgressListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryActionItemStopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners.SiteRecoveryCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each lookup, so one instance is not
 * shared between lookups.
 */
@Component("SiteRecoveryAwsFailbackReplicationDataCopy")
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopy {

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    @Autowired
    private QuiescingService quiescingService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private AwsReplicationService replicationService;

    /**
     * Catches every Throwable, reports it through the alerter and returns a failed response marked
     * retryable, so no exception leaves this method. A JobRunnerException from analyzeTargetObject
     * also ends up here and turns an otherwise successful copy into a retryable failure.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobRunContext context = request.getJobRunContext();
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

            // The start time is taken when this action item starts, not when the job started, and
            // is handed on to the plugin call.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

            RunDataCopyResponse runDataCopyResponse = runInternal(context, actionItemContext, executionStartTime, request);
            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);

            // Target analysis also runs for stopped responses, because a stopped replication may
            // still have produced an AMI that needs accounting.
            if(response.isSucceeded() || response.isStopped()) {
                analyzeTargetObject(request, runDataCopyResponse, request.getSiteRecoveryObject(), actionItemContext.getSrcInfo(), response.isStopped());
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

    /**
     * Builds the plugin request, then lets the base class execute it; any exception from either
     * step propagates to run.
     */
    private RunDataCopyResponse runInternal(final JobRunContext context,  final RunSiteRecoveryActionItemContext actionItemContext, DateTime executionStartTime,
                                            final RunSiteRecoveryActionItemRequest request) throws Exception {
        RunDataCopyRequest copyDataRequest = createDataCopyRequest(actionItemContext, context, executionStartTime, request);

        RunDataCopyResponse response = runDataCopyCall(copyDataRequest);
        return response;
    }

    /**
     * The plugin job service is chosen by the source's hypervisor type from the
     * HypervisorPluginHolder stored in the job run context, which must be present. The plugin
     * request itself is built inside gr.readAndReturn so that the reattach and inventory lookups
     * happen within one read.
     */
    private RunDataCopyRequest createDataCopyRequest(final RunSiteRecoveryActionItemContext actionItemRunContext,
                                                     final JobRunContext context, final DateTime executionStartTime, final RunSiteRecoveryActionItemRequest request) throws Exception {
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        final SourceObjectInfo srcInfo = actionItemRunContext.getSrcInfo();

        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {

                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                Job job = context.getJob();
                JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

                // The replication source is the EC2 instance found under the failover target vid,
                // i.e. the instance this failback copies back.
                Ec2Instance sourceItem = (Ec2Instance) InventoryUtils.getExisting(gr, actionItemRunContext.getFailoverTargetVid());

                // No target AMI is passed in: the AMI only exists once the plugin finishes, and
                // analyzeTargetObject picks it up from the finished job state. The target name is
                // the source instance's name.
                Ami targetItem = null;

                String targetName = sourceItem.getName();

                // The instance name is given as both source and target name for progress
                // reporting.
                SiteRecoveryActionItemProgressListener progressListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, actionItemRunContext.getProgressListener());
                SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr, actionObject, accountInfo);
                SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(context);

                // Quiescing is set up only when the action item context holds an AgentHolder. The
                // stop listener is set before init, and the service is passed to the plugin call
                // only in that case; otherwise null is passed.
                boolean agentInstalled = actionItemRunContext.hasActionState(AgentHolder.class);
                if (agentInstalled){
                    ((QuiescingServiceImpl)quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl)quiescingService).init(actionItemRunContext);
                }

                // Options set on the site recovery action take precedence; when they are null, the
                // job's own options are used.
                JobOptions jobOptions = request.getSiteRecoveryActionWithDetails().getOptions() == null ? job.getJobOptions() : request.getSiteRecoveryActionWithDetails().getOptions();
                return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, job, jobExecution, jobOptions, actionObject, sourceItem, targetItem, targetName,
                        executionStartTime, progressListener, customStateListener, stopListener, agentInstalled ? quiescingService : null);
            }
        });

        // Bundles source info, plugin request and plugin job service, which is what
        // runDataCopyCall needs.
        RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);

        return runDataCopyRequest;
    }

    /**
     * When a last plugin job exists and a temporary AMI vid has been stored, the AMI's id is set
     * as the target AMI of that job. A vid whose inventory entry is gone is skipped. The cast
     * assumes the last plugin job is an AwsEc2ReplicationJob. The base class close always runs
     * afterwards.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();

        if(pluginJob != null && actionItemContext.getTemporaryAmiVid() != null) {
            Ami ami = (Ami) InventoryUtils.get(gr, actionItemContext.getTemporaryAmiVid());
            if(ami != null) {
                ((AwsEc2ReplicationJob)pluginJob).setTargetAmi(new Ec2AmiInfo(ami.getAmiId()));
            }
        }

        super.closeLastPluginCall(sourceObject, actionItemContext);
    }

    /**
     * Acts only when the last plugin job state is an AwsEc2ReplicationFinishedJobStateInfo; a null
     * or any other state returns without changes.
     */
    private void analyzeTargetObject(
            RunSiteRecoveryActionItemRequest request,
            RunDataCopyResponse runDataCopyResponse,
            SourceObject actionObject,
            SourceObjectInfo srcInfo,
            boolean wasStopped
    ) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();

        if(lastJobState != null && lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo) {
            AwsEc2ReplicationFinishedJobStateInfo finishedJobState = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;

            // With no AMI id, a stopped run returns quietly. A run that was not stopped throws a
            // localized JobRunnerException that names the source.
            if (finishedJobState.getAmiId() == null) {
                if(wasStopped) {
                    // Ignore case when job was stopped and there is no new instance
                    return;
                }
                throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }

            // Reattached so that the target LU vid can be read from the current session.
            actionObject = gr.reattach(actionObject);

            try {
                final String finalTargetLuVid = actionObject.getTargetLuVid();

                // The region's discovery item is used outside this read by both account requests
                // below.
                final Region targetRegion = (Region) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        Region result = (Region) InventoryUtils.getExisting(gr, finalTargetLuVid);
                        // Touch the discovery item so it is loaded while the read is open
                        result.getDiscoveryItem().getId();

                        return (T) result;
                    }
                });

                // Registers the AMI in the target region using the AMI id and replica uuid from
                // the finished job state.
                AccountAmiRequest accountRequest = new AccountAmiRequest()
                        .setDi(targetRegion.getDiscoveryItem())
                        .setRegionUuid(targetRegion.getUuid())
                        .setAmiId(finishedJobState.getAmiId())
                        .setReplicaUuid(finishedJobState.getReplicaUuid());
                AccountAmiResponse accountResponse = awsDiscoveryService.accountAmi(accountRequest);
                Ami targetItem = accountResponse.getAmi();

                // The volatile VM object is created first; the vid stored afterwards is the one
                // closeLastPluginCall reads back.
                hypervisorDiscoveryService.createVirtualMachineVolatileObject(targetItem);
                actionItemContext.setTemporaryAmiVid(InventoryTypeService.toVid(targetItem));

                // The savepoint request takes its instance type from the failover instance being
                // replicated.
                Ec2Instance sourceInstance = (Ec2Instance) InventoryUtils.get(gr, actionItemContext.getFailoverTargetVid());

                AccountSavepointsRequest savepointsRequest = new AccountSavepointsRequest()
                        .setDi(targetRegion.getDiscoveryItem())
                        .setRegionId(targetRegion.getUuid())
                        .setAmi(targetItem)
                        .setReplicaUuid(finishedJobState.getReplicaUuid())
                        .setInstanceType(sourceInstance.getInstanceType());

                awsDiscoveryService.accountSavepoints(savepointsRequest);
            } catch (Throwable t) {
                // Any failure during accounting is wrapped in a JobRunnerException, which run
                // turns into a retryable failed response.
                throw new JobRunnerException(t);
            }
        }
    }

}
