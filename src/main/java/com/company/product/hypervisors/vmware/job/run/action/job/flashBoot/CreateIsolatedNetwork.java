/*
 * Creates an isolated network on each target host of a flash boot job, through the ESX management
 * service of the VMware plugin held in the run context. It runs when the flash boot state exists
 * and is not DISCARDING, or when the malware-detected option from the base class asks for the
 * network; otherwise, or when there are no hosts, it is skipped. For each host VID a request with
 * a random network name is built inside a gr.readAndReturn closure, sent to the management
 * service, and on success the network name and host are recorded through analyzeAndWriteResult
 * inside gr.write.
 */
package com.company.product.hypervisors.vmware.job.run.action.job.flashBoot;

import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkResponse;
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
import com.company.product.services.job.run.processing.action.job.flashBoot.AbstractCreateIsolatedNetwork;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.product.services.inventory.core.type.InventoryTypeService.fromVid;
import static com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState.STATE.DISCARDING;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component(CreateIsolatedNetwork.BEAN_NAME)
@Scope(SCOPE_PROTOTYPE)
public class CreateIsolatedNetwork extends AbstractCreateIsolatedNetwork {

    public static final String BEAN_NAME = "VmwareCreateIsolatedNetwork";

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            // Yields null when no FlashBootJobState is in the context, which with no malware flag
            // leads to the skip below.
            FlashBootJobState.STATE state = jobRunContext.getActionState(FlashBootJobState.class) != null ?
                    jobRunContext.getActionState(FlashBootJobState.class).getState() : null;

            boolean createIsolatedNetworkForMalwareDetected = createIsolatedNetworkForMalwareDetected(job);

            // For example, state DISCARDING without the malware flag skips the action; a null
            // state with the malware flag still creates networks.
            if ((state != null && state != DISCARDING) || createIsolatedNetworkForMalwareDetected) {

                Set<String> hostVidList = createHostList(job);

                if (hostVidList.isEmpty()) {
                    return RunJobActionResponse.skipped();
                }

                // The management service is taken from the VMware plugin once and used for every
                // host in the loop.
                HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
                VmwarePlugin vmwarePlugin = (VmwarePlugin) holder.getPlugin(CommonConstants.HvType.VMWARE);
                EsxManagementService managementService = vmwarePlugin.getEsxManagementService();

                // A network is created per host; if a call throws mid-loop the catch returns
                // failed, and networks already created and recorded stay in place.
                for (final String targetLuVid : hostVidList) {
                    // The request is built inside the read closure because it reads the target LU
                    // from inventory.
                    final CreateNetworkRequest createNetworkRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public  <T> T execute() throws Exception {
                             return (T) prepareRequest(targetLuVid);
                        }
                    });

                    CreateNetworkResponse createNetworkResponse = executeRequest(createNetworkRequest, managementService);

                    // An unsuccessful response is neither recorded nor treated as a failure; the
                    // loop continues with the next host.
                    if (createNetworkResponse.isSuccess()) {
                        gr.write(() -> analyzeAndWriteResult(job, createNetworkRequest.getName(), targetLuVid));
                    }
                }
            } else {
                return RunJobActionResponse.skipped();
            }
        } catch (Exception e) {
            alerter.error(e);
            return RunJobActionResponse.failed(e);
        }
        return RunJobActionResponse.succeeded();
    }

    private CreateNetworkRequest prepareRequest(String targetLuVid) {
        // A UUID string is 36 characters; removing the four dashes leaves 32 hex characters and
        // dropping the first two gives a 30-character name, new on every call.
        String networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);

        // The VID is split into the pair used to look up the existing target LU, whose VMware
        // discovery item is converted with it into the host info the plugin expects.
        Pair<String, Long> targetLuInfo = fromVid(targetLuVid);
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        return new CreateNetworkRequest()
                .setHost(targetHostInfo)
                .setName(networkName);
    }

    private CreateNetworkResponse executeRequest(CreateNetworkRequest request, EsxManagementService managementService) {
        return managementService.createNetwork(request);
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Relative weight of this action in the main run.
        return 3;
    }
}
