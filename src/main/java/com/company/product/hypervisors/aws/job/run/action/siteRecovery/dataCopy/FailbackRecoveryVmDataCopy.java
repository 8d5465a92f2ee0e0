/*
 * Recovers an Ec2Instance from the temporary Ami during failback by running a plugin data copy.
 * Inside a read closure it builds the plugin ExecuteJobRequest from the job, the job execution,
 * the action object, the temporary Ami and the target settings, with progress, custom state and
 * stop listeners attached. That request is passed with the source info and the plugin JobService
 * to runDataCopyCall. If the copy succeeds or is stopped, the resulting target object is analyzed
 * and registered with hypervisor discovery. Any Throwable is alerted and returned as a retryable
 * failure.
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

@Component("SiteRecoveryAwsFailbackRecoveryVmDataCopy")
@Scope("prototype")
public class FailbackRecoveryVmDataCopy extends AbstractDataCopy {
	@Autowired
	private AwsRecoveryVmService recoveryVmService;
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	/**
	 * Calls the plugin to recover an Ec2Instance from the temporary Ami
	 */
	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			JobRunContext context = request.getJobRunContext();

			// The job's start time, not the current time, is passed to preparePluginCall as the
			// execution start.
			DateTime executionStartTime = context.getJobRunStatistics().getJobStarted();
			HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
			SourceObjectInfo srcInfo = request.getActionItemContext().getSrcInfo();
			// The plugin JobService is chosen by the source hypervisor type held in the source
			// info.
			JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

			// All inventory reads needed for the plugin request happen inside this one closure;
			// the data copy itself runs outside it.
			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

					Job job = gr.reattach(context.getJob());
					JobOptions jobOptions = job.getJobOptions();

					JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
					SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

					String sourceAmiVid = request.getActionItemContext().getTemporaryAmiVid();

					// No save point is ever set here, so preparePluginCall always receives null
					// for it and the source is the temporary Ami.
					String savePointVid = null;
					Ami sourceItem = InventoryUtils.getExisting(gr, sourceAmiVid);

					// The target name combines the job type, the job's naming type, the Ami name
					// and the action object's target name.
					String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
							sourceItem.getName(), actionObject.getTargetName());
					String targetInstanceType = actionObject.getTargetInstanceType();
					String targetKeyPairName = null;
					// The key pair name is resolved only when a vid is set. An unknown vid yields
					// a null name rather than a failure.
					if (actionObject.getTargetKeyPairVid() != null) {
						Identifiable targetKeypair = InventoryUtils.get(gr, actionObject.getTargetKeyPairVid());
						targetKeyPairName = targetKeypair == null ? null : targetKeypair.getName();
					}

					// The progress listener reports under the Ami name and target name for the
					// system account, and forwards to the action item context's progress listener.
					SiteRecoveryActionItemProgressListener processListener = new SiteRecoveryActionItemProgressListener(
							alerter, runAsService, sourceItem.getName(), targetName, accountInfo,
							request.getActionItemContext().getProgressListener());
					SiteRecoveryCustomStateListenerImpl customStateListener = new SiteRecoveryCustomStateListenerImpl(
							alerter, runAsService, gr, actionObject, accountInfo);
					SiteRecoveryActionItemStopListener stopListener = new SiteRecoveryActionItemStopListener(
							request.getJobRunContext());

					// The cast to T is unchecked; the caller assigns the result as an
					// ExecuteJobRequest.
					return (T) recoveryVmService.preparePluginCall(EventConstants.ACTIVITY.RECOVER_VM, executionStartTime,
							jobExecution, actionObject, sourceItem, savePointVid, actionObject.getComponentMappings(),
							targetInstanceType, targetKeyPairName, processListener, customStateListener, stopListener);
				}
			});

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService);
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunSiteRecoveryActionItemResponse response = createResponse(runDataCopyResponse);
			// A stopped copy still has its target analyzed, with the stopped flag passed along,
			// and the result registered. Any other outcome is returned without analysis.
			if ((response.isSucceeded() || response.isStopped())) {
				Ec2Instance newInstance = (Ec2Instance) recoveryVmService.analyzeTargetObject(runDataCopyResponse,
						request.getSiteRecoveryObject(), srcInfo, response.isStopped());
				// The new instance is announced to discovery only after analysis returns it, so a
				// failure in analysis leaves discovery unchanged.
				hypervisorDiscoveryService.createVirtualMachineVolatileObject(newInstance);
			}

			return response;
		} catch (Throwable t) {
			alerter.error(t);
			// Unlike the test VM and original info actions, a failed copy may be retried.
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}

	}

	@Override
	public int getRunWeight() {
		// The run step's weight of 100 is fifty times the post-run weight of 2.
		return 100;
	}

	@Override
	public int getPostRunWeight() {
		return 2;
	}
}
