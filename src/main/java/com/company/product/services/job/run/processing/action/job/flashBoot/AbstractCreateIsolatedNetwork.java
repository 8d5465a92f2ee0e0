/*
 * Base for main-run job actions that find which target hosts need an isolated network and then
 * record the created network's identifier on the job objects. createHostList reads, inside a read
 * closure, the target host vids of objects whose virtual NIC mappings point at an isolated
 * network. A subclass can create one network per host and pass its identifier to
 * analyzeAndWriteResult, which repeats the same mapping test limited to that host.
 * createIsolatedNetworkForMalwareDetected is a separate yes-or-no check tied to the malware scan
 * options.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ObjectUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCreateIsolatedNetwork extends AbstractJobAction implements SupportsMainRun {

    @Autowired
    protected JobObjectService jobObjectService;

    protected Set<String> createHostList(final Job job) throws Exception {
        Set<String> hostVidList =
            (Set<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    Set<String> result = new HashSet<>();
                    // The job is reattached inside the closure, so its objects and mappings are
                    // read within that read call.
                    Job localJob = gr.reattach(job);
                    for (JobObject jobObject : localJob.getObjects()) {
                        List<? extends ComponentMapping> mappings = jobObject.getComponentMappings();
                        for (ComponentMapping mapping : mappings) {
                            // A mapping qualifies when its source is a virtual NIC and either its
                            // target vid or its target network vid is an isolated network.
                            if (InventoryTypeService.isVirtualNic(mapping.getSourceVid()) &&
                                (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid()) || NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid()))) {
                                // The result is a set, so two objects on the same host give one
                                // entry.
                                result.add(jobObject.getTargetLuVid());
                            }
                        }
                    }
                    return (T) result;
                }

            });
        return hostVidList;
    }

    protected void analyzeAndWriteResult(Job job, String networkIdentifier, String targetLuVid) throws Exception {
        // Reattaching replaces the parameter, so the loop reads the job's current objects and
        // mappings.
        job = gr.reattach(job);
        for (JobObject jobObject : job.getObjects()) {
            List<? extends ComponentMapping> mappings = jobObject.getComponentMappings();
            for (ComponentMapping mapping : mappings) {
                if (InventoryTypeService.isVirtualNic(mapping.getSourceVid()) &&
                    (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid()) || NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) &&
                    ObjectUtils.safeEquals(targetLuVid, jobObject.getTargetLuVid())) {
                    // The update runs once per matching mapping, so an object with two qualifying
                    // NICs gets the same identifier written twice.
                    jobObjectService.updateIsolatedNetworkIdentifier(jobObject, networkIdentifier);
                }
            }
        }
    }

    protected boolean createIsolatedNetworkForMalwareDetected(Job job) {
        JobOptions jobOptions = job.getJobOptions();

        // The check applies only when a scan server id is set and the malware detection option is
        // CONTINUE; otherwise it returns false.
        if (jobOptions.getScanServerId() != null && jobOptions.getScanMalwareDetection()
            .equals(JobOptions.SCAN_MALWARE_DETECTION.CONTINUE)) {
            List<JobObject> jobObjects = (List<JobObject>) jobService.getSourceObjects(job);

            for (JobObject jobObject : jobObjects) {
                List<? extends ComponentMapping> mappings = jobObject.getComponentMappings();
                for (ComponentMapping mapping : mappings) {
                    // Unlike the other methods, only the target network vid is tested, the source
                    // need not be a virtual NIC, and the first hit returns true.
                    if (NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
