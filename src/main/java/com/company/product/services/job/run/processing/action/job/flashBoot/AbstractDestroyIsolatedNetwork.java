/*
 * Base for post-run job actions that tear down isolated networks. createHostMap maps each target
 * host vid to the isolated network identifier recorded on its job objects, and a subclass can then
 * remove each network and call analyzeAndWriteResult for that host. That call clears the stored
 * identifier and any isolated target network vid on the host's virtual NIC mappings.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDestroyIsolatedNetwork extends AbstractJobAction implements SupportsPostRun {

    @Autowired
    protected JobObjectService jobObjectService;

    protected Map<String, String> createHostMap(final Job job) throws Exception {
        Map<String, String> hostVidMap =
            (Map<String, String>) gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    Map<String, String> result = new HashMap<String, String>();
                    Job localJob = gr.reattach(job);
                    // If any job object already has a target vid, the map comes back empty and no
                    // host is listed for teardown.
                    for (JobObject jobObject : localJob.getObjects()) {
                        if (jobObject.getTargetVid() != null) {
                            return (T) result;
                        }
                    }

                    for (JobObject jobObject : localJob.getObjects()) {
                        List<? extends ComponentMapping> mappings = jobObject.getComponentMappings();
                        for (ComponentMapping mapping : mappings) {
                            if (InventoryTypeService.isVirtualNic(mapping.getSourceVid()) &&
                                (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid()) || NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid()))) {
                                // The first recorded identifier per host wins, and later objects
                                // on the same host are ignored even if theirs differs.
                                if (!result.containsKey(jobObject.getTargetLuVid())) {
                                    String networkName = jobObject.getJobObjectRuntimeInfo().getIsolatedNetworkIdentifier();
                                    // Objects with no recorded identifier are skipped, so a later
                                    // object on the same host can still supply one.
                                    if (networkName != null) {
                                        result.put(jobObject.getTargetLuVid(), networkName);
                                    }
                                }
                            }
                        }
                    }
                    return (T) result;
                }

            });
        return hostVidMap;
    }

    protected void analyzeAndWriteResult(Job job, String targetLuVid) throws Exception {
        job = gr.reattach(job);
        for (JobObject jobObject : job.getObjects()) {
            List<? extends ComponentMapping> mappings = jobObject.getComponentMappings();
            for (ComponentMapping mapping : mappings) {
                String targetNetworkVid = mapping.getTargetNetworkVid();
                // Unlike the create side, the mapping is only required to be a virtual NIC on the
                // given host. The two isolation tests below are made separately, and both updates
                // can run for one mapping.
                if (InventoryTypeService.isVirtualNic(mapping.getSourceVid()) &&
                    ObjectUtils.safeEquals(targetLuVid, jobObject.getTargetLuVid())) {
                    if (NetworkUtils.isIsolatedNetwork(mapping.getTargetVid())) {
                        jobObjectService.updateIsolatedNetworkIdentifier(jobObject, null);
                    }
                    if (NetworkUtils.isIsolatedNetwork(targetNetworkVid)) {
                        jobObjectService.updateTargetNetworkVid(jobObject, null);
                    }
                }
            }
        }
    }
}
