/*
 * Runs the replication half of a REPLICA_FAILBACK job for one job object, copying the EC2 instance
 * recorded as the failover target through the replication plugin. run checks the job type, then
 * runInternal builds the plugin request in createDataCopyRequest and passes it to the inherited
 * runDataCopyCall. If the response is OK or stopped, analyzeTargetObject reads the last plugin job
 * state and accounts the produced AMI and its savepoints in discovery. It also stores the AMI's
 * VID on the job object run context as the temporary AMI VID, which FailbackRecoveryVmDataCopy
 * reads as its source. Quiescing is configured only when an agent holder is present on the
 * context.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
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
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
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
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of BEAN_NAME its own instance rather than one shared bean.
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopy {
    public static final String BEAN_NAME = "AwsFailbackReplicationDataCopy";

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;
    @Autowired
    private QuiescingService quiescingService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private AwsReplicationService replicationService;

    /**
     * Only REPLICA_FAILBACK jobs are accepted. assertSupportedJob checks the job's type against
     * this set before any other work starts.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            // Anything this check throws lands in the catch below and becomes a retryable failed
            // response.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            // Unlike the recovery step, the replication is dated from the current time rather than
            // from the start of the job run.
            final DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

            RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext,
                    executionStartTime, request);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Accounting runs for stopped copies too. analyzeTargetObject returns quietly when a
            // stopped run produced no AMI.
            if (response.isOk() || response.isStopped()) {
                analyzeTargetObject(request, runDataCopyResponse, (JobObject) jobObjectRunContext.getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped());
            }
            return response;

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Builds the plugin data copy request and runs it through the inherited runDataCopyCall,
     * returning the raw response for run to convert.
     */
    private RunDataCopyResponse runInternal(final JobRunContext jobRunContext,
                                            final JobObjectRunContext jobObjectRunContext,
                                            DateTime executionStartTime,
                                            final RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
        RunDataCopyRequest copyDataRequest = createDataCopyRequest(jobObjectRunContext, jobRunContext,
                executionStartTime, jobObjectActionRequest);

        return runDataCopyCall(copyDataRequest);
    }

    /**
     * The plugin job request is built inside a read block. The plugin job service is chosen
     * outside it, from the source hypervisor type held by the plugin holder in the job run
     * context.
     */
    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
                                                     final JobRunContext jobRunContext,
                                                     final DateTime executionStartTime,
                                                     final RunJobObjectActionRequest request) throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        JobStopListener stopListener = getPluginStopListener();
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                Job job = gr.reattach(jobObject.getJob());
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

                //source
                final Ec2Instance sourceItem = InventoryUtils.getExisting(gr, jobObjectRunContext.getFailoverTargetVid());

                //target
                Ami targetItem = null;
                // With no existing AMI given as target, the plugin request receives a null target
                // item, and the target takes the source instance's name.
                String targetName = sourceItem.getName();

                // Both the source and target names in progress reports are the instance name.
                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                        sourceItem.getName(), accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject,
                        accountInfo);
                // Quiescing is set up only when the job object context carries an AgentHolder
                // action state. The stop listener is set before init. Without an agent, null is
                // passed instead of the service.
                boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }
                return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, job, jobExecution,
                        job.getJobOptions(),
                        jobObject,
                        sourceItem, targetItem, targetName, executionStartTime,
                        progressListener, customStateListener, stopListener, agentInstalled ? quiescingService : null);

            }
        });

        final RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().
                setSrcInfo(srcInfo).
                setPluginRequest(pluginJobRequest).
                setPluginJobService(pluginJobService).
                setContext(jobObjectRunContext);
        return runDataCopyRequest;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        getLastPluginJob();
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Accounts the result of a finished replication. Only an AwsEc2ReplicationFinishedJobStateInfo
     * as last plugin state triggers any work; any other or null state leaves nothing accounted.
     * For example, a finished state with a null AMI ID returns silently when the run was stopped,
     * and throws otherwise.
     */
    private void analyzeTargetObject(RunJobObjectActionRequest request, RunDataCopyResponse runDataCopyResponse, JobObject jobObject,
                                     SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        final JobObjectRunContext actionItemContext = request.getContext();
        if (lastJobState != null && lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo) { //need to create account Ami and savepoints
            AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;
            if (finishedJob.getAmiId() == null) {
                if (wasStopped) {
                    return;
                }
                throw new JobRunnerException(Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }
            // The job object is reattached so its target location VID can be read.
            jobObject = gr.reattach(jobObject);

            try {
                final String finalTargetLuVid = jobObject.getTargetLuVid();

                // The region is the job object's target location. Its discovery item and UUID are
                // used after the read block in both accounting requests.
                Region targetRegion = (Region) gr.readAndReturn(new ExecuteAndReturnClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        Region result = InventoryUtils.getExisting(gr, finalTargetLuVid);
                        // load the discovery item while still inside the read
                        result.getDiscoveryItem().getId();
                        return (T) result;
                    }
                });
                //account AMI
                AccountAmiRequest accountRequest = new AccountAmiRequest().setDi(targetRegion.getDiscoveryItem()).
                        setRegionUuid(targetRegion.getUuid()).
                        setAmiId(finishedJob.getAmiId()).
                        setReplicaUuid(finishedJob.getReplicaUuid());
                // The AMI is accounted by the plugin's AMI ID and replica UUID in the target
                // region of that discovery item.
                AccountAmiResponse accountResponse = awsDiscoveryService.accountAmi(accountRequest);
                Ami targetItem = accountResponse.getAmi();
                // The accounted AMI is registered as a volatile VM object, as the recovery step
                // does for its new instance.
                hypervisorDiscoveryService.createVirtualMachineVolatileObject(targetItem);

                //account savepoints
                actionItemContext.setTemporaryAmiVid(InventoryTypeService.toVid(targetItem));
                // The AMI's VID has just been stored as the context's temporary AMI VID, which
                // FailbackRecoveryVmDataCopy later reads. The savepoints take the instance type of
                // the failover target instance.
                Ec2Instance sourceInstance = InventoryUtils.get(gr, actionItemContext.getFailoverTargetVid());
                AccountSavepointsRequest savepointsRequest = new AccountSavepointsRequest().
                        setDi(targetRegion.getDiscoveryItem()).
                        setRegionId(targetRegion.getUuid()).
                        setAmi(targetItem).
                        setReplicaUuid(finishedJob.getReplicaUuid()).
                        setInstanceType(sourceInstance.getInstanceType());

                // Savepoints are accounted against the same discovery item, region, AMI and
                // replica UUID as the AMI above.
                awsDiscoveryService.accountSavepoints(savepointsRequest);

            } catch (Throwable t) {
                throw new JobRunnerException(t);
            }

        }
    }
}
