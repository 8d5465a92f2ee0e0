/*
 * Post-run action that removes the networks recorded for a job, one per host. The inherited
 * createHostMap supplies pairs of host vid and network uuid. Each pair becomes a
 * DestroyNetworkRequest against the host looked up in inventory, and after a successful destroy
 * analyzeAndWriteResult records it inside gr.write. Errors on one host are logged and the loop
 * moves on; only an exception outside the per-host try makes the action fail.
 */
package com.company.product.hypervisors.hyperv.job.run.action.job.flashBoot;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.AbstractDestroyIsolatedNetwork;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(DestroyIsolatedNetwork.BEAN_NAME)
@Scope("prototype")
public class DestroyIsolatedNetwork extends AbstractDestroyIsolatedNetwork {
    public static final String BEAN_NAME = "HypervDestroyIsolatedNetwork";

    @Autowired
    private NetworkService networkService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            Map<String, String> hostVidMap = createHostMap(job);
            // An empty map means no network was recorded for this job, so no service call is made.
            if (hostVidMap.isEmpty()) {
                return RunJobActionResponse.skipped();
            }

            for (String targetLuVid : hostVidMap.keySet()) {
                var networkUuid = hostVidMap.get(targetLuVid);
                // The inventory lookup and HypervHost cast happen before the inner try, so a bad
                // entry fails the whole action rather than just this host.
                DestroyNetworkRequest destroyRequest = new DestroyNetworkRequest()
                        .setNetworkUuid(networkUuid)
                        .setHost((HypervHost) InventoryUtils.get(gr, targetLuVid));
                try {
                    networkService.destroyNetwork(destroyRequest);
                    // The result is recorded only when destroyNetwork returns without throwing; a
                    // failed destroy leaves this host's entry unrecorded.
                    gr.write(() -> analyzeAndWriteResult(job, targetLuVid));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }

        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // Fixed post-run weight, independent of the number of networks destroyed.
        return 1;
    }
}
