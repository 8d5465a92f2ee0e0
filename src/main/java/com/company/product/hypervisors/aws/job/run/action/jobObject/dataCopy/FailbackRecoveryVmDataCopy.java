/*
 * Performs the recover-VM data copy of an AWS failback for one job object. Inside a read block, it
 * resolves the AMI whose VID the run context holds as its temporary AMI.
 * FailbackReplicationDataCopy records that VID after replication. AwsRecoveryVmService then builds
 * the plugin job request from it. That request, the plugin job service picked by the source
 * hypervisor type, and the context all go to the inherited runDataCopyCall. When the response is
 * OK or stopped, the resulting EC2 instance is analyzed and registered as a volatile VM object.
 * Any throwable instead yields a retryable failed response.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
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
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of BEAN_NAME its own instance rather than one shared bean.
 */
@Component(FailbackRecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackRecoveryVmDataCopy extends AbstractDataCopy {
    public static final String BEAN_NAME = "AwsFailbackRecoveryVmDataCopy";

    @Autowired
    private AwsRecoveryVmService recoveryVmService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            // The recovery is dated from when the whole job run started, not from the current time
            // as in the replication step.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The plugin's job service is chosen by the source's hypervisor type, from a holder
            // kept as action state on the job run context.
            JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
            JobStopListener stopListener = getPluginStopListener();
            // The job and source object are reattached and looked up inside gr.readAndReturn so
            // their fields and associations are read within one read. The closure's return value
            // becomes the plugin request.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() throws Exception {
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    final Job job = gr.reattach(jobObjectRunContext.getJob());
                    final JobOptions jobOptions = job.getJobOptions();
                    JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                    final JobObject jobObject = (JobObject) gr.reattach(jobObjectRunContext.getSourceObject());
                    // The source is the AMI whose VID the replication step stores with
                    // setTemporaryAmiVid, so that step must have run on this context first.
                    String sourceAmiVid = jobObjectRunContext.getTemporaryAmiVid();
                    String savePointVid = null;
                    Ami sourceItem = InventoryUtils.<Ami>getExisting(gr, sourceAmiVid);

                    // The target name combines the job type, the naming type from the job options,
                    // the source AMI name and the job object's configured target name.
                    String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(),
                            jobOptions.getNamingType(),
                            sourceItem.getName(), jobObject.getTargetName());

                    String targetInstanceType = jobObject.getTargetInstanceType();
                    Identifiable keyPair = InventoryUtils.get(gr, jobObject.getTargetKeyPairVid());
                    // A key pair is optional: when the lookup returns null, a null key pair name
                    // is passed on to the plugin request.
                    final String targetKeyPairName = keyPair == null ? null : keyPair.getName();

                    // Progress is reported with the AMI name as source and the computed target
                    // name, and is forwarded to the request's job object run listener.
                    JobProgressListenerImpl processListener = new JobProgressListenerImpl(alerter,
                            runAsService, sourceItem.getName(), targetName, accountInfo, request.getJobObjectRunListener());
                    JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                    return (T) recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime,
                            jobExecution, jobObject,
                            sourceItem, savePointVid, jobObject.getComponentMappings(),
                            targetInstanceType, targetKeyPairName,
                            processListener, customStateListener, stopListener);
                }
            });

            final RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().
                    setSrcInfo(srcInfo).
                    setPluginRequest(pluginJobRequest).
                    setPluginJobService(pluginJobService).
                    setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A stopped copy is analyzed too, with the stopped flag passed along, so the target
            // left by a stopped copy is still analyzed and registered.
            if (response.isOk() || response.isStopped()) {
                Ec2Instance newInstance = (Ec2Instance) recoveryVmService.analyzeTargetObject(runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(), srcInfo, response.isStopped());
                hypervisorDiscoveryService.createVirtualMachineVolatileObject(newInstance);
            }
            return response;

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
