/*
 * Holds the state shared while discovering: the VirtualCenter, Datacenter and discovery item,
 * string-keyed maps of model objects, a set of found ESX host ids, the standalone hosts to merge,
 * tag settings and a timestamp fixed at construction. Three constructors fill different subsets,
 * and any map or set not passed stays null, so a getter may return null depending on which
 * constructor built the context. Maps and sets are kept by reference, so every holder of the
 * context sees changes made through the getters.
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
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class DiscoveryContext {
    private VirtualCenter virtualCenter;
    private Datacenter datacenter;
    private VmwareDiscoveryItem di;
    private Map<String, Folder> folders;
    private Map<String, Cluster> clusters;
    // esx hosts useful for updating, key - mor
    private Map<String, EsxHost> esxHosts;
    // when discover cluster, esx hosts found (=discovered or updated or still ok)
    private Set<Long> foundEsxHosts;
    /**
     * Keyed by host system morId, the same key shouldStandaloneEsxBeMerged looks up.
     */
    private Map<String, EsxMergeInfo> esxHostsToMerge;
    private Map<String, ResourcePool> resourcePools;
    private Map<String, Network> networks;
    private Map<String, Datastore> datastores;
    private Map<String, DatastoreCluster> datastoreClusters;
    /**
     * Final and never null, because every constructor sets it and falls back to DatetimeUtils'
     * current time. Repeated getTimestamp calls therefore return the same instant for the life of
     * the context.
     */
    private final DateTime timestamp;
    /**
     * Stays false when the no-argument constructor is used.
     */
    private boolean skipTagDiscovery;
    private Map<String, Tag> tags; // existing tags in VMware

    /**
     * Takes the merge map before tags, so positional callers must keep that order.
     * UpdateDiscoveryContext's full constructor takes tags first and swaps them back when calling
     * this one.
     */
    public DiscoveryContext(Datacenter datacenter, VirtualCenter virtualCenter,
                            VmwareDiscoveryItem di, Map<String, Folder> folders,
                            Map<String, Cluster> clusters, Map<String, EsxHost> esxHosts,
                            Set<Long> foundEsxHosts, Map<String, ResourcePool> resourcePools,
                            Map<String, Network> networks, Map<String, Datastore> datastores,
                            Map<String, DatastoreCluster> datastoreClusters,
                            Map<String, EsxMergeInfo> standaloneEsxToMergeMap, Map<String, Tag> tags,
                            boolean skipTagDiscovery, DateTime timestamp) {
        this.datacenter = datacenter;
        this.virtualCenter = virtualCenter;
        this.di = di;
        this.folders = folders;
        this.clusters = clusters;
        this.esxHosts = esxHosts;
        this.foundEsxHosts = foundEsxHosts;
        this.resourcePools = resourcePools;
        this.networks = networks;
        this.datastores = datastores;
        this.datastoreClusters = datastoreClusters;
        this.esxHostsToMerge = standaloneEsxToMergeMap;
        this.tags = tags;
        this.skipTagDiscovery = skipTagDiscovery;
        // A null timestamp is replaced by the current time, so callers may pass null to mean now.
        this.timestamp = timestamp == null ? DatetimeUtils.getCurrentDatetime() : timestamp;
    }

    /**
     * Leaves every reference field null and skipTagDiscovery false; only the timestamp is set.
     */
    public DiscoveryContext() {
        timestamp = DatetimeUtils.getCurrentDatetime();
    }

    /**
     * Leaves datacenter, clusters, esxHosts, resourcePools, networks, datastores,
     * datastoreClusters and esxHostsToMerge null. The datacenter can be filled later through
     * setDatacenter, but the others have no setter.
     */
    public DiscoveryContext(VirtualCenter virtualCenter, VmwareDiscoveryItem di,
                            Map<String, Folder> folders, Set<Long> foundEsxHosts, Map<String, Tag> tags,
                            boolean skipTagDiscovery) {
        this.virtualCenter = virtualCenter;
        this.di = di;
        this.folders = folders;
        this.foundEsxHosts = foundEsxHosts;
        this.tags = tags;
        this.skipTagDiscovery = skipTagDiscovery;
        timestamp = DatetimeUtils.getCurrentDatetime();
    }

    public VmwareDiscoveryItem getDi() {
        return di;
    }

    public Map<String, Datastore> getDatastores() {
        return datastores;
    }

    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    /**
     * Decides standalone mode only from a missing VirtualCenter; for example, a context from the
     * no-argument constructor reports true.
     */
    public boolean isStandalone() {
        return virtualCenter == null;
    }

    public Datacenter getDatacenter() {
        return datacenter;
    }

    public Map<String, DatastoreCluster> getDatastoreClusters() {
        return datastoreClusters;
    }

    public Map<String, Folder> getFolders() {
        return folders;
    }

    public Map<String, Cluster> getClusters() {
        return clusters;
    }

    public Map<String, EsxHost> getEsxHosts() {
        return esxHosts;
    }

    public Map<String, ResourcePool> getResourcePools() {
        return resourcePools;
    }

    public Map<String, Network> getNetworks() {
        return networks;
    }

    public Set<Long> getFoundEsxHosts() {
        return foundEsxHosts;
    }

    /**
     * The only setter on the context, and it returns this so it can be chained. Because it mutates
     * a shared object, every holder of this context sees the new datacenter.
     */
    public DiscoveryContext setDatacenter(Datacenter datacenter) {
        this.datacenter = datacenter;
        return this;
    }

    public Map<String, Tag> getTags() {
        return tags;
    }

    /**
     * Requires the merge map to have been supplied. With the no-argument or six-argument
     * constructor that map is null, and this call throws NullPointerException.
     */
    public boolean shouldStandaloneEsxBeMerged(String hostSystemMorId) {
        return esxHostsToMerge.containsKey(hostSystemMorId);
    }

    public Map<String, EsxMergeInfo> getEsxHostsToMerge() {
        return esxHostsToMerge;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public boolean isSkipTagDiscovery() {
        return skipTagDiscovery;
    }
}
