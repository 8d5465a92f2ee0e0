/*
 * Registers one site recovery action run with the transporter service and shares the resulting
 * per-object load results with later per-object steps. run builds one request description per
 * action object, registers them together, and stores a map from each object's vid to its
 * LoadResult as ManageTransporterLoadState in the action run context.
 * AbstractSelectAndLockTransporters reads that state to find each object's entry. postRun
 * unregisters the action run.
 */
package com.company.product.services.job.run.processing.action.siteRecovery.actionObject.manageJobTransporterLoad;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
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
 * Prototype scope makes Spring create a new instance each time this bean is requested.
 */
@Component("SiteRecoveryManageFailbackTransporterLoad")
@Scope("prototype")
public class ManageFailbackTransporterLoad extends AbstractSiteRecoveryAction
		implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

	@Autowired
	private TransporterService transporterService;

	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
		try {
			Job job = gr.reattach(request.getJobRunContext().getJob());
			List<RequestDescription> requestDescriptions = new ArrayList<>();

			// The vid set here is the key that later lookups use, so it must match
			// InventoryTypeService.toVid for the same object.
			for (SourceObject actionObject : request.getActionRunContext().getActionObjects()) {
				requestDescriptions.add(new RequestDescription(
						actionObject.getName(), actionObject.getId())
								.setVid(InventoryTypeService.toVid(actionObject)));
			}

			RegisterSiteRecoveryActionRunRequest registerJobRunRequest = new RegisterSiteRecoveryActionRunRequest(
					job, request.getSiteRecoveryActionWithDetails(), requestDescriptions);

			RegisterSiteRecoveryActionRunResponse response = transporterService
					.registerSiteRecoveryActionRun(registerJobRunRequest);

			// Keys come from the vid echoed back in each result's request description; if two
			// results carry the same vid, the later one replaces the earlier.
			Map<String, LoadResult> sourceObjectToLoad = new HashMap<>(response.getList().size());

			for (LoadResult lr : response.getList()) {
				sourceObjectToLoad.put(lr.getRequestDescription().getVid(), lr);
			}

			// If registration throws, this state is never added, and the per-object steps that
			// need it fail with their no-state error.
			request.getActionRunContext().addActionState(new ManageTransporterLoadState(sourceObjectToLoad));

			return RunSiteRecoveryActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Failures here are returned without setting canRetry.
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
			// Unregistration errors are only logged and the step still reports success.
			alerter.error(t);
			return RunSiteRecoveryActionResponse.succeeded();
		}
	}
}
