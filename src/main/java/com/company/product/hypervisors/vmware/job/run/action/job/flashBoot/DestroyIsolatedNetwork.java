/*
 * Removes the isolated networks of a flash boot job after the main run, through the ESX management
 * service of the VMware plugin held in the run context. The base class's createHostMap gives each
 * target host VID with the name of the network to remove; an empty map skips the action. For each
 * entry a destroy request is built inside a gr.readAndReturn closure, sent to the management
 * service, and on success analyzeAndWriteResult records the removal for that host inside gr.write.
 * Any exception is logged and returned as a failed response.
 */
package com.company.product.hypervisors.vmware.job.run.action.job.flashBoot;

import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.flashBoot.AbstractDestroyIsolatedNetwork;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.product.services.inventory.core.type.InventoryTypeService.fromVid;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component(DestroyIsolatedNetwork.BEAN_NAME)
@Scope(SCOPE_PROTOTYPE)
public class DestroyIsolatedNetwork extends AbstractDestroyIsolatedNetwork {

    public static final String BEAN_NAME = "VmwareDestroyIsolatedNetwork";

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            // Keys are target LU VIDs and values are the network names sent in the destroy
            // requests; unlike creation, no flash boot state is checked here.
            Map<String, String> hostVidMap = createHostMap(job);
            if (hostVidMap.isEmpty()) {
                return RunJobActionResponse.skipped();
            }

            // The management service is taken from the VMware plugin once and used for every host
            // in the loop.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            VmwarePlugin vmwarePlugin = (VmwarePlugin) holder.getPlugin(CommonConstants.HvType.VMWARE);
            EsxManagementService managementService = vmwarePlugin.getEsxManagementService();

            for (final String targetLuVid : hostVidMap.keySet()) {
                final String networkName = hostVidMap.get(targetLuVid);
                // The request is built inside the read closure because it reads the target LU from
                // inventory.
                DestroyNetworkRequest destroyNetworkRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public  <T> T execute() throws Exception {
                        return (T) prepareRequest(targetLuVid, networkName);
                    }
                });

                // If this call throws, the catch returns failed and hosts not yet visited keep
                // their networks.
                DestroyNetworkResponse destroyNetworkResponse = executeRequest(destroyNetworkRequest, managementService);

                // A failed destroy is not recorded, so that host's entry is left as it was; the
                // loop goes on to the next host.
                if (destroyNetworkResponse.isSuccess()) {
                    gr.write(() -> analyzeAndWriteResult(job, targetLuVid));
                }
            }

        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * Looks up the target LU the same way creation does, and uses the network name from the map so
     * the destroy targets the network recorded for that host.
     */
    private DestroyNetworkRequest prepareRequest(String targetLuVid, String networkName) {

        Pair<String, Long> targetLuInfo = fromVid(targetLuVid);
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        return new DestroyNetworkRequest()
                .setHost(targetHostInfo)
                .setName(networkName);
    }

    private DestroyNetworkResponse executeRequest(DestroyNetworkRequest request, EsxManagementService managementService) {
        return managementService.destroyNetwork(request);
    }

    /**
     * Relative weight of this action in the post-run phase.
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

}
