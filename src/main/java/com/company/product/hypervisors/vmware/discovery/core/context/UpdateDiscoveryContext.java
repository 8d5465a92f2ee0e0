/*
 * Subclass of DiscoveryContext that adds no state or behavior and only offers constructors that
 * forward to the parent. The full constructor passes every value through. The short one supplies
 * empty collections for found hosts and tags and nulls for the rest. The no-argument one takes the
 * parent's defaults, so only the timestamp is set.
 */
package com.company.product.hypervisors.vmware.discovery.core.context;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class UpdateDiscoveryContext extends DiscoveryContext {
    /**
     * Takes tags before the merge map, the reverse of the parent's order, and swaps them back in
     * the super call. Keep that swap when editing either signature, since both are Map parameters
     * and a mismatch would still compile.
     */
    public UpdateDiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter, VmwareDiscoveryItem di,
                                  Map<String, Folder> folders, Map<String, Cluster> clusters,
                                  Map<String, EsxHost> esxHosts, Set<Long> foundEsxHosts, Map<String, ResourcePool> resourcePools,
                                  Map<String, Network> networks, Map<String, Datastore> datastores,
                                  Map<String, DatastoreCluster> datastoreClusters, Map<String, Tag> tags,
                                  Map<String, EsxMergeInfo> standaloneEsxToMergeMap, boolean skipTagDiscovery,
                                  DateTime timestamp) {
        super(datacenter, virtualCenter, di, folders, clusters, esxHosts, foundEsxHosts, resourcePools, networks,
                datastores, datastoreClusters, standaloneEsxToMergeMap, tags, skipTagDiscovery, timestamp);
    }

    public UpdateDiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem di,
                                  Map<String, Folder> folders, boolean skipTagDiscovery) {
        // Starts with an empty found-host set and an empty tag map, so adding to them works at
        // once. The null timestamp makes the parent stamp the current time. The datacenter must be
        // set later through setDatacenter, and the merge map stays null, so
        // shouldStandaloneEsxBeMerged throws on this context.
        super(null, virtualCenter, di, folders, null, null, new HashSet<Long>(), null, null, null, null, null,
                new HashMap<String, Tag>(), skipTagDiscovery, null);
    }

    public UpdateDiscoveryContext() {
    }
}
