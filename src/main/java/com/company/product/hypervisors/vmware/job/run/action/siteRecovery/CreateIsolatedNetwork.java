/*
 * Makes sure each target host of a VMware site-recovery action has an isolated network, and reuses
 * any network already recorded for that host in the job's site-recovery test cleanup info. The
 * host vids come from createHostSet and are kept on the hostVidSet field. For each host without a
 * recorded network, a request with a random name is built and sent through the ESX management
 * service of the VMware plugin held in the job run context. Networks created this way are recorded
 * in the cleanup info, and each host's network is then passed to analyzeAndWriteResult.
 * getOriginalHostVid gives the base class the original host vid of VMware replica VMs.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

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
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractCreateIsolatedNetwork;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, which matters because run writes the host
 * set to an instance field.
 */
@Component("SiteRecoveryVmwareCreateIsolatedNetwork")
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractCreateIsolatedNetwork {
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            JobRunContext jobRunContext = request.getJobRunContext();
            SiteRecoveryAction siteRecoveryAction = request.getSiteRecoveryActionWithDetails();

            Set<String> hostVidSet = createHostSet(siteRecoveryAction);
            // An empty host set means there is nothing to create, so the action succeeds before
            // the plugin is read at all.
            if (hostVidSet.isEmpty()) {
                return RunSiteRecoveryActionResponse.succeeded(); // no actions to proceed
            }

            this.hostVidSet = hostVidSet;
            HypervisorPluginHolder hypervisorPluginHolder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // The cast assumes the holder's VMware plugin is a VmwarePlugin; a wrong type, or no
            // holder in the context, throws and is returned as a failed response by the catch
            // below.
            VmwarePlugin vmwarePlugin = (VmwarePlugin) hypervisorPluginHolder.getPlugin(CommonConstants.HvType.VMWARE);
            EsxManagementService managementService = vmwarePlugin.getEsxManagementService();

            for (String hostVid : hostVidSet) {
                // A network already recorded for this host is reused, so running the action again
                // does not create a second network for the same host.
                String networkUuid = request.getJobRunContext().getSiteRecoveryTestCleanupInfo().getIsolatedNetwork(hostVid);
                if (networkUuid == null) {
                    // The request is built inside a read closure because preparing it loads
                    // inventory objects for the host.
                    CreateNetworkRequest createNetworkRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            return (T) prepareRequest(hostVid, null);
                        }
                    });

                    CreateNetworkResponse createNetworkResponse = executeRequest(createNetworkRequest, managementService);
                    // When the response is not a success, networkUuid stays null and the host is
                    // skipped with no error and no result written.
                    if (createNetworkResponse.isSuccess()) {
                        // The generated network name is what the cleanup info and the result
                        // record as the network's uuid.
                        networkUuid = createNetworkRequest.getName();
                        request.getJobRunContext().getSiteRecoveryTestCleanupInfo().accountIsolatedNetwork(hostVid, networkUuid);
                    }
                }

                if (networkUuid != null) {
                    // The lambda needs an effectively final copy, because networkUuid may be
                    // reassigned above.
                    String finalNetworkUuid = networkUuid;
                    gr.write(() -> analyzeAndWriteResult(siteRecoveryAction, finalNetworkUuid, hostVid));
                }
            }
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Exception e) {
            alerter.error(e);
            return RunSiteRecoveryActionResponse.failed(e);
        }
    }

    @Override
    protected String getOriginalHostVid(VirtualMachine replicaVm) {
        // Only VMware discovery VMs carry original info; for any other VirtualMachine this returns
        // null.
        if (replicaVm instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
            com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm = (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) replicaVm;
            return vm.getOriginalInfo().getLuVid();
        }
        return null;
    }

    private CreateNetworkRequest prepareRequest(String targetLuVid, String networkName) {
        if (networkName == null) {
            // A random UUID has 36 characters; dropping its 4 hyphens leaves 32 hex characters,
            // and substring(2) cuts that to a 30-character name.
            networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);
        }
        // The vid is split into a type and id pair to look up the existing inventory object, which
        // must be DiscoveryItemAware with a VmwareDiscoveryItem or the casts throw
        // ClassCastException.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(targetLuVid);
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        return new CreateNetworkRequest().setHost(targetHostInfo).setName(networkName);
    }

    private CreateNetworkResponse executeRequest(CreateNetworkRequest request, EsxManagementService managementService) {
        return managementService.createNetwork(request);
    }

}
