/*
 * Makes sure the storage paths that replication writes to exist on the target Hyper-V host, before
 * that item's main run continues. It resolves the target host and its discovery item once. It then
 * asks the discovery service to create the job object's target storage path, if one is set, and
 * the target path of every virtual-disk component mapping that is not skipped. Each created path
 * is turned into a vid and stored in both the target and current-target fields of the entity,
 * which is then saved. The first path that fails raises an EventJoex46 alarm, and the item fails
 * with retry disabled. Any other error also fails it without retry.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventJoex46;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervCreateTargetPaths")
@Scope("prototype")
public class CreateTargetPaths extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

	@Autowired
	protected EventRenderingService eventRenderingService;
	@Autowired
	private HypervDiscoveryService hypervDiscoveryService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			Job job = request.getJobRunContext().getJob();
			// The replication job object is reattached so that the setters and gr.save further
			// down act on an entity that gr manages.
			final JobObject replicationJobObject = gr.reattach(request.getActionItemContext().getReplicationJobObject());
			final HypervHost host = InventoryUtils.get(gr, replicationJobObject.getTargetLuVid());
			// The discovery item is loaded through the host inside a gr read closure, and both are
			// reattached there. The item can then be passed to every CreatePathRequest below.
			final HypervDiscoveryItem di = (HypervDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T extends Object> T execute() throws Exception {
					final HypervDiscoveryItem di = gr.reattach(host).getDiscoveryItem();
					return (T) gr.reattach(di);
				}
			});
			// A null target storage path skips only the job-object path. The component mappings
			// are still processed.
			if (replicationJobObject.getTargetStoragePath() != null) {
				// The path is normalized before it is sent to the host, and the normalized string
				// is also the one reported in the alarm.
				String targetPath = HypervUtils.normalizePath(replicationJobObject.getTargetStoragePath());
				try {
					CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath);
					CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
					String storageVid = InventoryTypeService.toVid(response.getPath());
					replicationJobObject.setTargetStorageVid(storageVid)
							.setTargetStorageCurrentVid(storageVid);
					gr.save(replicationJobObject);
				} catch (Throwable t) {
					alerter.error(t);
					EventJoex46 event = new EventJoex46(job, request.getActionItemContext().getSrcInfo(), targetPath,
							describe(job));
					alarm(event);
					// Retry is turned off, so a path that cannot be created ends the item instead
					// of being attempted again.
					return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
				}
			}
			for (ComponentMapping cm : replicationJobObject.getComponentMappings()) {
				// Skipped mappings, and mappings whose source is not a virtual disk, get no path.
				// Their target vids are left unchanged.
				if (!cm.isSkipped()) {
					if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
						String targetPath = HypervUtils.normalizePath(cm.getTarget());
						try {
							CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath);
							CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
							String storageVid = InventoryTypeService.toVid(response.getPath());
							cm.setTargetVid(storageVid).setTargetCurrentVid(storageVid);
							gr.save(cm);
						} catch (Throwable t) {
							alerter.error(t);
							EventJoex46 event =
									new EventJoex46(job, request.getActionItemContext().getSrcInfo(), targetPath,
											describe(job));
							alarm(event);
							return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
						}
					}
				}
			}
			// The stop flag is checked only after all paths exist. A stop requested during
			// creation still lets every path be created, then reports stopped instead of
			// succeeded.
			if (request.getJobRunContext().isStopped()) {
				return RunSiteRecoveryActionItemResponse.stopped();
			}
			return RunSiteRecoveryActionItemResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Builds the event descriptor from the replication activity and the job's hypervisor type. It
	 * is used as the last argument of each EventJoex46.
	 */
	public JobTypeDescriptor describe(Job job) {
		return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, job.getHvType());
	}

	/**
	 * The intersection bound accepts only events that are both BasicEvent and JobAware, and raises
	 * them as job execution errors.
	 */
	public <T extends BasicEvent & JobAware> void alarm(T event) {
		alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
	}

}
