/*
 * Prepares folders on the target Hyper-V host before a site recovery item runs. It first creates
 * the VM storage folder, then one folder for each mapping that is not skipped and whose source is
 * a virtual disk. After each folder it stores the vid of the returned path on the action object or
 * mapping and saves it. The host comes from the action object's target LU vid, and its discovery
 * item is loaded in a read closure so both can go into every CreatePathRequest. A failed path
 * raises an alarm event and returns a non-retryable failure, and no earlier step is undone.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.actionObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventJoex46;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh instance, so the injected services below are the only
 * state it holds.
 */
@Component("SiteRecoveryHypervActionObjectCreateTargetPaths")
@Scope("prototype")
public class CreateTargetPaths extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {

        try {

            Job job = request.getJobRunContext().getJob();
            // Reattached so that setting the storage vid and calling gr.save later act on a
            // managed object.
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // Declared final so the anonymous closure below can capture it.
            final HypervHost host = InventoryUtils.get(gr, actionObject.getTargetLuVid());


            // Both the host and its discovery item are reattached inside the read closure, so the
            // association is loaded within that read.
            HypervDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    HypervDiscoveryItem innerDi = gr.reattach(host).getDiscoveryItem();
                    return gr.reattach(innerDi);
                }
            });

            //1. create directory for VM
            if (actionObject.getTargetStoragePath() != null) {
                // Runs only when a storage path is set; the normalized path is both sent to the
                // service and reported in the alarm event.
                String targetPath = HypervUtils.normalizePath(actionObject.getTargetStoragePath());
                try {
                    CreatePathRequest createPathRequest =
                            new CreatePathRequest(di, host, targetPath);
                    CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
                    // The vid comes from the path the service reports back, not from the requested
                    // string.
                    String storageVid = InventoryTypeService.toVid(response.getPath());
                    actionObject.setTargetStorageVid(storageVid);
                    gr.save(actionObject);
                } catch (Throwable t) {
                    // Logs the error, raises the alarm and returns at once, so no disk folders are
                    // created after a failed VM folder.
                    alerter.error(t);
                    EventJoex46 event = new EventJoex46(
                            job,
                            request.getActionItemContext().getSrcInfo(),
                            targetPath,
                            describe());
                    alarm(event);
                    return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);

                }
            }

            // 2. Create directories in advance for the folders where VM disks are to be kept
            for (ComponentMapping cm : actionObject.getComponentMappings()) {

                // Mappings that are skipped, or whose source is not a virtual disk, get no folder;
                // each disk mapping's target is treated as a folder path.
                if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    String targetPath = HypervUtils.normalizePath(cm.getTarget());
                    try {
                        CreatePathRequest createPathRequest =
                                new CreatePathRequest(di, host, targetPath);
                        CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
                        String storageVid = InventoryTypeService.toVid(response.getPath());
                        // The resulting vid is kept on the mapping itself, and each mapping is
                        // saved as soon as its folder exists.
                        cm.setTargetVid(storageVid);
                        gr.save(cm);
                    } catch (Throwable t) {
                        alerter.error(t);
                        EventJoex46 event = new EventJoex46(
                                job,
                                request.getActionItemContext().getSrcInfo(),
                                targetPath,
                                describe());
                        alarm(event);
                        return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
                    }
                }
            }

            // The stop flag is checked only after every folder is made, so a stop request does not
            // cut the loops short.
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
     * The event descriptor for Hyper-V replication, passed as the last argument of each
     * path-failure event.
     */
    public JobTypeDescriptor describe() {
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, CommonConstants.HvType.HYPERV);

    }

    /**
     * The bound requires an event that is both a BasicEvent and JobAware; it is raised as an error
     * under the job-execution source.
     */
    public <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }
}
