/*
 * Creates a temporary network on each target Hyper-V host, either for a running flash boot or when
 * the job calls for isolating detected malware. It skips when neither a non-discarding flash-boot
 * state nor the malware case applies, or when the inherited host set is empty. Otherwise it builds
 * one annotation text and, for each host vid, asks NetworkService to create a randomly named
 * network, then records the returned uuid through analyzeAndWriteResult inside gr.write. A failure
 * on one host is logged and the loop continues, so the action still reports success.
 */
package com.company.product.hypervisors.hyperv.job.run.action.job.flashBoot;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.AbstractCreateIsolatedNetwork;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CreateIsolatedNetwork.BEAN_NAME)
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractCreateIsolatedNetwork {
    public static final String BEAN_NAME = "HypervCreateIsolatedNetwork";

    @Autowired
    private NetworkService networkService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();

            // The state is null when the job has no flash-boot action state, which counts like
            // DISCARDING in the skip check below.
            var state = (jobRunContext.getActionState(FlashBootJobState.class) != null) ? jobRunContext.getActionState(FlashBootJobState.class).getState() : null;
            boolean createIsolatedNetworkForMalwareDetected = createIsolatedNetworkForMalwareDetected(jobRunContext.getJob());

            // Skip unless a flash boot is running or an isolated network is needed for detected malware
            if ((state == null || state == FlashBootJobState.STATE.DISCARDING)
                    && !createIsolatedNetworkForMalwareDetected) {
                return RunJobActionResponse.skipped();
            }

            Job job = jobRunContext.getJob();

            // Being a set, each host vid appears once, so at most one network is created per host
            // per run.
            Set<String> hostVidList = createHostList(job);
            if (hostVidList.isEmpty()) {
                return RunJobActionResponse.skipped();
            }

            // Rendered once before the loop, so every network created in this run shares the same
            // description text.
            String annotation = Lang.get("hyperv.services.jobrunner.jo.action.create.isolated.network.annotation",
                                         BrandingResolver.getApplicationName(),
                                         RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10())
                                        );

            for (String targetLuVid : hostVidList) {
                // A UUID string has 36 characters; removing the 4 dashes leaves 32 hex digits, and
                // substring(2) keeps the last 30 as the network name.
                String networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);
                // The inventory lookup and HypervHost cast sit outside the per-host try, so a
                // failure here reaches the outer catch and fails the action for the remaining
                // hosts too.
                CreateNetworkRequest createRequest = new CreateNetworkRequest()
                        .setNetworkName(networkName)
                        .setDescription(annotation)
                        .setHost((HypervHost) InventoryUtils.get(gr, targetLuVid));
                try {
                    var networkUuid = networkService.createNetwork(createRequest);
                    // The result is written only after createNetwork returns, inside gr.write,
                    // pairing this host vid with the new network uuid.
                    gr.write(() -> analyzeAndWriteResult(jobRunContext.getJob(), networkUuid, targetLuVid));
                } catch (Throwable t) {
                    // Catching Throwable keeps one host's failure from stopping the others; the
                    // error is only logged and the action can still succeed.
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
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight, independent of how many hosts get a network.
        return 3;
    }
}
