/*
 * Builds an update context for re-discovering single virtual machines of one stored datacenter,
 * handing the parent constructor a fresh, unshared collection for every lookup slot so nothing
 * carries over between runs.
 */
package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Context for discovering single virtual machines of a datacenter that is already stored. Its maps
 * start empty, so the hosts, networks, datastores, folders and pools a machine uses are looked up in
 * the stored inventory.
 */
public class MergeVmDiscoveryContext extends UpdateDiscoveryContext {

    public MergeVmDiscoveryContext(VmwareDiscoveryItem di, Datacenter datacenter, boolean skipTagDiscovery) {
        // The vCenter is read from the datacenter before the parent constructor runs, so a null
        // datacenter fails here; a standalone datacenter passes a null vCenter.
        super(datacenter, datacenter.getVirtualCenter(), di, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashSet<>(),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<String, Tag>(), new HashMap<>(),
                skipTagDiscovery, null);
    }
}
