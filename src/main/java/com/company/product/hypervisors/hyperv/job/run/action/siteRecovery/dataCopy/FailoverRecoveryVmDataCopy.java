/*
 * Runs the data-copy step of a Hyper-V failover that recovers a VM, as one site-recovery action
 * item. It builds a plugin job request for the RECOVER_VM activity through recoveryVmService, then
 * wraps it with the source info and the hypervisor's plugin JobService. The inherited
 * runDataCopyCall executes it. The plugin result becomes a site-recovery response, and the
 * recovered target is analysed only when the copy succeeded or was stopped. Any throwable along
 * the way becomes a retryable failure rather than propagating.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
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

@Component("SiteRecoveryHypervFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class FailoverRecoveryVmDataCopy extends AbstractDataCopy
{

    @Autowired
    private HypervRecoveryVmService recoveryVmService;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request)
    {
        try
        {
            final JobRunContext context = request.getJobRunContext();
            final Job job = context.getJob();
            final SourceObject actionObject = request.getSiteRecoveryObject();
            // The execution is loaded by the id kept in the run context and is captured by the
            // closure below, so it is fetched once, outside readAndReturn.
            final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();
            // The plugin call is stamped with when the whole job started, not when this action
            // item began.
            DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();

            // The holder must already be stored as action state; if it is absent, getJobService
            // throws a NullPointerException, and the catch block turns it into a retryable
            // failure.
            HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
            final SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(request.getJobRunContext());
            JobService pluginJobService = holder.getJobService(srcInfo.getHvType());


            // The closure's generic return is cast to ExecuteJobRequest here, so
            // preparePluginCall's result must be of that type.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure()
            {

                @Override
                public <T> T execute() throws Exception
                {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    // A local copy is used inside the closure, while the outer actionObject is
                    // still what analyzeTargetObject receives after the copy.
                    SourceObject localActionObject = gr.reattach(actionObject);
                    // A planned failover passes no savepoint (null). An unplanned one recovers
                    // from the savepoint recorded on the action object.
                    String savePointVid = request.isPlannedFailover() ? null : localActionObject.getSavepointVid();

                    VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, localActionObject.getSourceVid());
                    SourceObject replicationJobObject = request.getActionItemContext().getReplicationJobObject();

                    // The target name combines the job's type and naming type with the source VM
                    // name and the object's configured target name.
                    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), sourceItem.getName(),
                            localActionObject.getTargetName());

                    SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(alerter, runAsService,
                            sourceItem.getName(), targetVmName, accountInfo, request.getActionItemContext().getProgressListener());
                    SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(alerter, runAsService, gr, localActionObject,
                            accountInfo);

                    VirtualMachine sourceVmOfReplicationJob = null;
                    // The replication job's source VM is looked up only when network mapping is
                    // ALWAYS, a replication object exists and its source is a VM. In every other
                    // case null is passed, for example when the replication source is a backup.
                    if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())
                            && replicationJobObject != null && InventoryTypeService.isVm(replicationJobObject.getSourceVid()))
                    {
                        sourceVmOfReplicationJob = (VirtualMachine) InventoryUtils.getExisting(gr, replicationJobObject.getSourceVid());
                    }

                    return (T) recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime, jobExecution, localActionObject, sourceItem,
                            savePointVid, targetVmName, sourceVmOfReplicationJob, request.isTestMode(), processListener, customStateListener, stopListener);
                }
            });

            // The request pairs the prepared plugin call with the JobService chosen for the
            // source's hypervisor type.
            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo).setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
            // Target analysis runs for success and for stop, with the stop flag passed on, but
            // never for a failed copy.
            if (response.isSucceeded() || response.isStopped())
            {
                recoveryVmService.analyzeTargetObject(runDataCopyResponse, actionObject, srcInfo, response.isStopped());
            }

            return response;
        }
        catch (Throwable t)
        {
            // Catching Throwable covers Errors as well as exceptions; each is reported through the
            // alerter and returned as a failed response that allows a retry.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Both weights are constants, independent of the request or the number of disks.
     */
    @Override
    public int getRunWeight()
    {
        return 100;
    }

    @Override
    public int getPostRunWeight()
    {
        return 2;
    }

}
