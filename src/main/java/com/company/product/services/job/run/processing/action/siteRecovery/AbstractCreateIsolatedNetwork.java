/*
 * Base for site recovery actions that work with isolated test networks, finding for each VM in an
 * action the host on which such a network is needed. createHostSet gathers the distinct hosts, and
 * analyzeAndWriteResult stamps a network identifier on the objects mapped to one host. postRun
 * calls analyzeAndWriteResult with a null identifier for each host in hostVidSet. The host is
 * chosen from the job's network mappings and the action kind, with subclasses supplying the
 * original host for failback to the original location.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCreateIsolatedNetwork extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

    // Data ---------------------------------------------------------

    @Autowired
    protected JobService jobService;

    /**
     * Target host vids read by postRun; when null or empty, postRun does nothing and succeeds.
     */
    protected Set<String> hostVidSet;

    // Protected ----------------------------------------------------

    protected Set<String> createHostSet(final SiteRecoveryAction siteRecoveryAction) throws Exception {
        // Runs inside a read closure from the resolver and reattaches the action before walking
        // its objects. The set drops null hosts and collapses duplicates, so three VMs bound for
        // one host give one entry.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                Set<String> result = new HashSet<>();

                SiteRecoveryAction action = gr.reattach(siteRecoveryAction);
                List<NetworkMapping> networkMappings = getNetworkMappings(action);

                for (SourceObject sourceObject : action.getObjects()) {
                    String targetHostVid = getTargetHostVidToCreateIsolatedNetwork(siteRecoveryAction, networkMappings, sourceObject);
                    if (targetHostVid != null) {
                        result.add(targetHostVid);
                    }
                }

                return (T) result;
            }

        });
    }

    /**
     * Recomputes each object's target host exactly as createHostSet does and writes
     * networkIdentifier only to objects whose host equals targetLuVid; a null networkIdentifier
     * sets the field to null on those objects.
     */
    protected void analyzeAndWriteResult(SiteRecoveryAction siteRecoveryAction, String networkIdentifier, String targetLuVid) throws Exception {
        siteRecoveryAction = gr.reattach(siteRecoveryAction);

        List<NetworkMapping> networkMappings = getNetworkMappings(siteRecoveryAction);

        for (SourceObject sourceObject : siteRecoveryAction.getObjects()) {
            String targetHostVid = getTargetHostVidToCreateIsolatedNetwork(siteRecoveryAction, networkMappings, sourceObject);
            if (targetHostVid == null) {
                continue;
            }

            if (targetHostVid.equals(targetLuVid)) {
                sourceObject.setIsolatedNetworkIdentifier(networkIdentifier);
                gr.save(sourceObject);
            }
        }
    }

    private List<NetworkMapping> getNetworkMappings(SiteRecoveryAction siteRecoveryAction) {
        List<String> networkMappingVidList = siteRecoveryAction.getJob().getJobOptions().getNetworkMappingVidList();
        return InventoryUtils.get(gr, networkMappingVidList);
    }

    /**
     * Maps the object's source vid back to its replication source, so the object is treated as a
     * replica and the original VM's NICs decide the host. Returns null for a non-VM or unknown
     * source, or when no NIC yields a host.
     */
    private String getTargetHostVidToCreateIsolatedNetwork(SiteRecoveryAction siteRecoveryAction, List<NetworkMapping> networkMappings, SourceObject sourceObject) throws Exception {
        String targetHostVid = null;
        String sourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());

        if (sourceVid == null || !InventoryTypeService.isVm(sourceVid)) { // currently handled only for VMs
            return targetHostVid;
        }

        VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceVid);
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        List<? extends VmVirtualNic> sourceVmNics = vm.getVirtualNics();

        for (VmVirtualNic sourceVmNic : sourceVmNics) {
            // NICs without a network are skipped, and the first NIC that yields a host ends the
            // search, so later NICs never override it.
            if (sourceVmNic.getNetwork() == null) {
                continue;
            }

            String sourceNetworkVid = InventoryTypeService.toVid(sourceVmNic.getNetwork());

            for (NetworkMapping networkMapping : networkMappings) {
                if (!sourceNetworkVid.equals(networkMapping.getSourceNetworkVid())) { // mapping for another source network
                    continue;
                }

                // Only mappings whose test network type is isolated count; other mappings for the
                // same source network are passed over.
                boolean isIsolatedNetwork = networkMapping.getTestNetworkType().equals(NetworkMapping.NETWORK_TYPE.ISOLATED_NETWORK);
                if (!isIsolatedNetwork) {
                    continue;
                }

                // For failover the replica VM's current host is taken and the mapping loop stops
                // even if that host vid is null, which lets the next NIC be tried.
                if (SiteRecoveryActionUtils.isFailoverAction(siteRecoveryAction)) {
                    targetHostVid = InventoryTypeService.toVid(replicaVm.getHost());
                    break;
                }

                // Otherwise, failback to the original location asks the subclass for the original
                // host, and any other action uses the object's target vid; a null result moves on
                // to the next matching mapping.
                if (SiteRecoveryActionUtils.isFailbackToOriginalLocation(siteRecoveryAction)) {
                    targetHostVid = getOriginalHostVid(replicaVm);
                } else {
                    targetHostVid = sourceObject.getTargetLuVid();
                }

                if (targetHostVid != null) {
                    break;
                }
            }

            if (targetHostVid != null) {
                return targetHostVid;
            }

        }

        return targetHostVid;
    }

    protected abstract String getOriginalHostVid(VirtualMachine replicaVm);

    @Override
    public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) {
        try {
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();

            if (hostVidSet == null || hostVidSet.isEmpty()) {
                return RunSiteRecoveryActionResponse.succeeded();
            }

            for (final String hostVid : hostVidSet) {
                try {
                    // Each host is cleared in its own gr.write call, so a failure on one host is
                    // logged and the remaining hosts are still processed.
                    gr.write(() -> analyzeAndWriteResult(action, null, hostVid));
                }
                catch (Throwable t) {
                    alerter.error(t);
                }

            }

            // Reported as succeeded even when some hosts failed above; only an error outside the
            // loop gives a failed response.
            return RunSiteRecoveryActionResponse.succeeded();
        }
        catch (Exception e) {
            alerter.error(e);
            return RunSiteRecoveryActionResponse.failed(e);
        }
    }
}
