/*
 * Makes sure target folders exist on the destination Hyper-V host before a job object writes
 * there. The VM's storage path is handled first, then one folder for each non-skipped virtual disk
 * mapping. Each folder is created through the discovery service with the host's discovery item.
 * The inventory id of the returned path is stored as both target and current target on the source
 * object or mapping. The first failure raises an EventJoex46 alarm naming that path and ends the
 * run as a non-retryable failure. Ids saved before that failure are kept.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventJoex46;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CreateTargetPaths.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CreateTargetPaths extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervCreateTargetPaths";

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.REPLICA_FAILBACK,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // This is a second check on top of the job type set, run before any inventory reads.
            assertSupportedRecoveryTapeBackupToVmJob(job);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // The destination host is resolved from the source object's target LU id.
            final HypervHost host = InventoryUtils.get(gr, sourceObject.getTargetLuVid());

            // Inside the callback the host is reattached, then its discovery item is reattached
            // and returned. The unchecked generic cast hands it back as a HypervDiscoveryItem.
            HypervDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    HypervDiscoveryItem innerDi = gr.reattach(host).getDiscoveryItem();
                    return (T) gr.reattach(innerDi);
                }
            });

            // Without a target storage path the VM-level folder is skipped, but the disk mappings
            // below are still processed.
            if (sourceObject.getTargetStoragePath() != null) {
                // The normalized path is used both for the request and for the alarm, so the alarm
                // reports exactly the path that failed.
                String targetPath = HypervUtils.normalizePath(sourceObject.getTargetStoragePath());
                try {
                    CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath);
                    CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);

                    // The stored id comes from the path the service returns, not from the
                    // requested string.
                    String storageVid = InventoryTypeService.toVid(response.getPath());
                    sourceObject.setTargetStorageVid(storageVid)
                            .setTargetStorageCurrentVid(storageVid);
                    gr.save(sourceObject);
                } catch (Throwable t) {
                    alerter.error(t);
                    EventJoex46 event = new EventJoex46(job, jobObjectRunContext.getSrcInfo(), targetPath, describe(job));
                    alarm(event);
                    return RunJobObjectActionResponse.failed(t).setCanRetry(false);
                }
            }

            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                // Skipped mappings and components that are not virtual disks get no folder and
                // keep their current target ids.
                if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    String targetPath = HypervUtils.normalizePath(cm.getTarget());
                    try {
                        CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath);
                        CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
                        String storageVid = InventoryTypeService.toVid(response.getPath());
                        cm.setTargetVid(storageVid)
                                .setTargetCurrentVid(storageVid);
                        gr.save(cm);
                    } catch (Throwable t) {
                        alerter.error(t);
                        EventJoex46 event = new EventJoex46(job, jobObjectRunContext.getSrcInfo(), targetPath, describe(job));
                        alarm(event);
                        return RunJobObjectActionResponse.failed(t).setCanRetry(false);
                    }
                }
            }

            // The stop flag is read only after every folder has been created, so a stop request
            // does not cut the loop short.
            if (isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

}
