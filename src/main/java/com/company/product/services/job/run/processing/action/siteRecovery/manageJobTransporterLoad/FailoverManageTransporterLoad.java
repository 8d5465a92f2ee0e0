/*
 * Registers a site recovery action run with the transporter service, exposes the per-object load
 * results as action state, and unregisters the run in the post-run phase. run builds one
 * RequestDescription for each replication job object and sends them with the job and the action
 * details. It then keys each returned LoadResult by the vid of its echoed request description,
 * wraps that map in a ManageTransporterLoadState and adds it to the shared action run context.
 * postRun asks the transporter service to unregister the action's run. Both methods catch every
 * Throwable, report it through alerter.error and return a response instead of throwing.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.manageJobTransporterLoad;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunRequest;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope makes Spring create a new instance on each lookup. The only field is the
 * injected TransporterService, so no per-run data is kept on the bean.
 */
@Component("SiteRecoveryFailoverManageTransporterLoad")
@Scope("prototype")
public class FailoverManageTransporterLoad extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

	@Autowired
	private TransporterService transporterService;
	
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
		try {
			Job job = gr.reattach(request.getJobRunContext().getJob());
			List<JobObject> orderedList = request.getActionRunContext().getReplicationJobObjects();
			List<RequestDescription> requestDescriptions = new ArrayList<>();
			// Descriptions follow the order of the replication job object list. Each one carries
			// the object's name, its id and its vid, and that vid later becomes the map key.
			for (JobObject jo : orderedList) {
				requestDescriptions.add(new RequestDescription(jo.getName(), jo.getId())
											.setVid(InventoryTypeService.toVid(jo)));
			}
	
			RegisterSiteRecoveryActionRunRequest registerJobRunRequest = new RegisterSiteRecoveryActionRunRequest(job,
																								request.getSiteRecoveryActionWithDetails(),
																								requestDescriptions);
			RegisterSiteRecoveryActionRunResponse response = 
																	transporterService.registerSiteRecoveryActionRun(registerJobRunRequest);
			// The map is presized to the number of results. If two results share a vid, the later
			// one overwrites the earlier, so the map can hold fewer entries than the response
			// list.
			Map<String, LoadResult> jobObjectToLoad = new HashMap<>(response.getList().size());
			for (LoadResult lr : response.getList()) {
				jobObjectToLoad.put(lr.getRequestDescription().getVid(), lr);
			}
	
			// The state is added to the action run context rather than returned, so the load map
			// stays reachable through that context after run returns.
			ManageTransporterLoadState transporterLoadState = new ManageTransporterLoadState(jobObjectToLoad);
			request.getActionRunContext().addActionState(transporterLoadState);

			return RunSiteRecoveryActionResponse.succeeded();
		} catch (Throwable t) {			
			alerter.error(t);
			return RunSiteRecoveryActionResponse.failed(t);
		}
	}

	@Override
	public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) {
		try {
			SiteRecoveryAction siteRecoveryAction = gr.reattach(request.getSiteRecoveryActionWithDetails());
			transporterService.unregisterSiteRecoveryActionRun(siteRecoveryAction);
			
			return RunSiteRecoveryActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionResponse.succeeded();
		}
	}
}
