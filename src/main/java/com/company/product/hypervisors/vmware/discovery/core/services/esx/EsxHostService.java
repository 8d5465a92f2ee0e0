/*
 * Turns HostSystem objects read from the server into stored EsxHost records, and answers queries
 * and removals over them. In an update context, store reuses the host the discovery item already
 * has under that MOR id, fills it from the live summary and runtime, and links its datastores and
 * networks. It then saves it and registers it in the context. The links are resolved from what is
 * already stored, through the context maps first and then by MOR id, so datastores and networks
 * need to be stored before their hosts for the links to appear. Every public method that queries
 * the resolver rethrows any failure as EsxHostServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for ESXi host discovery.
 */
@Service("VmwareEsxHostService")
public class EsxHostService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;
    /**
     * datastoreService and networkService are used only as fallback lookups when the context maps
     * lack a MOR id.
     */
    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    private NetworkService networkService;

    /**
     * What identifies a host across discovery items: its MOR id, hardware UUID, thumbprint, version
     * and address, as the server reports them.
     */
    public static EsxIdentityInfo gatherIdentityInfo(HostSystem host) {
        // The summary and each nested part may be missing. Every step is null-checked, so a host
        // without a summary yields null identity fields rather than a failure.
        HostListSummary summary = host.getSummary();
        HostHardwareSummary hardware = summary == null ? null : summary.getHardware();
        HostConfigSummary config = summary == null ? null : summary.getConfig();
        AboutInfo product = config == null ? null : config.getProduct();
        // The host name is passed in three positions and null in two; vendor and model are joined
        // with a single space.
        return new EsxIdentityInfo(host.getName(), host.getMOR().getValue(),
                hardware == null ? null : hardware.getUuid(),
                null,
                hardware == null ? null : hardware.getVendor() + " " + hardware.getModel(),
                config == null ? null : config.getSslThumbprint(),
                null,
                host.getName(),
                product == null ? null : product.getVersion(),
                product == null ? null : product.getApiVersion(),
                host.getName());
    }

    /**
     * Stores a host found in the context's datacenter, in the given cluster and folder (either may be
     * null), with the datastores and networks it mounts.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public EsxHost store(DiscoveryContext context, Cluster cluster, Folder folder, HostSystem vmwareHost) throws EsxHostServiceException {
        try {
            String morId = vmwareHost.getMOR().getValue();
            // Only an update context reuses a stored host; a first discovery always builds a new
            // one. With several matches, the first is reused.
            EsxHost host = context instanceof UpdateDiscoveryContext
                    ? ObjectUtils.firstNonNull(getByDiAndMorId(context.getDi(), morId), new EsxHost()) : new EsxHost();
            EsxIdentityInfo identity = gatherIdentityInfo(vmwareHost);
            // The summary is read again here for the hardware counts.
            HostListSummary summary = vmwareHost.getSummary();
            HostHardwareSummary hardware = summary == null ? null : summary.getHardware();
            HostRuntimeInfo runtime = vmwareHost.getRuntime();
            // Cluster and folder are overwritten even when null, so a host that left a cluster
            // loses its cluster on the next pass.
            host.setName(StringUtils.unescapeVmwareUrlChars(vmwareHost.getName()))
                    .setUuid(identity.getHwUuid())
                    .setIdentityInfo(identity)
                    .setCluster(cluster)
                    .setFolder(folder)
                    .setDatacenter(context.getDatacenter())
                    .setVirtualCenter(context.getVirtualCenter());
            // Counts and memory are set only when the hardware summary is present. Otherwise a
            // reused host keeps its earlier values.
            if (hardware != null) {
                host.setSocketCount((int) hardware.getNumCpuPkgs())
                        .setCoreCount((int) hardware.getNumCpuCores())
                        .setMemorySize(hardware.getMemorySize());
            }
            // A host is INACCESSIBLE only when runtime data exists and the connection state is not
            // CONNECTED, for example when it is disconnected. Missing runtime data counts as
            // NORMAL.
            host.setCondition(runtime != null && !HostSystemConnectionState.CONNECTED.equals(runtime.getConnectionState())
                    ? Hierarchical.CONDITION.INACCESSIBLE : Hierarchical.CONDITION.NORMAL);
            // Both link lists are replaced on every store, so a datastore or network no longer
            // reported drops off the host.
            host.setDatastores(toDatastores(context, vmwareHost))
                    .setNetworks(toNetworks(context, vmwareHost))
                    .setUpdated(context.getTimestamp());
            // Only a never-saved host gets its MOR id and added time. Unlike networks and pools,
            // its uuid comes from the identity gathered above.
            if (host.getId() == null) {
                host.setMorId(morId).setAdded(DatetimeUtils.getCurrentDatetime());
            }
            // The saved instance is the one registered and returned below.
            host = gr.save(host);
            if (context.getEsxHosts() != null) {
                context.getEsxHosts().put(morId, host);
            }
            // The id is available here only because the save above has run; the set is optional
            // like the map.
            if (context.getFoundEsxHosts() != null) {
                context.getFoundEsxHosts().add(host.getId());
            }
            alerter.l7info("vmware.services.discovery.found.esx", host.getName(), host.getMorId());
            return host;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * For each datastore the host mounts, the context map is tried first, then a stored datastore
     * of the item with that MOR id. Ones found in neither are skipped, so the result can be
     * shorter than the mounted list. Failures propagate to store, which wraps them.
     */
    private List<Datastore> toDatastores(DiscoveryContext context, HostSystem vmwareHost) throws Exception {
        List<Datastore> result = new ArrayList<>();
        for (com.vmware.vim25.mo.Datastore ds : vmwareHost.getDatastores()) {
            String morId = ds.getMOR().getValue();
            Datastore stored = context.getDatastores() == null ? null : context.getDatastores().get(morId);
            if (stored == null) {
                List<Datastore> found = datastoreService.getByDi(context.getDi(), morId);
                stored = found.isEmpty() ? null : found.get(0);
            }
            if (stored != null) {
                result.add(stored);
            }
        }
        return result;
    }

    /**
     * Works the same way as toDatastores: context map first, then the first stored network of the
     * item with that MOR id, and unmatched networks are skipped.
     */
    private List<Network> toNetworks(DiscoveryContext context, HostSystem vmwareHost) throws Exception {
        List<Network> result = new ArrayList<>();
        for (com.vmware.vim25.mo.Network net : vmwareHost.getNetworks()) {
            String morId = net.getMOR().getValue();
            Network stored = context.getNetworks() == null ? null : context.getNetworks().get(morId);
            if (stored == null) {
                List<Network> found = networkService.getByDi(context.getDi(), morId);
                stored = found.isEmpty() ? null : found.get(0);
            }
            if (stored != null) {
                result.add(stored);
            }
        }
        return result;
    }

    /**
     * Returns the first host of the item with this MOR id, or null when there is none.
     */
    private EsxHost getByDiAndMorId(VmwareDiscoveryItem di, String morId) throws EsxHostServiceException {
        List<EsxHost> hosts = getByDi(di, morId);
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    /**
     * Collects the hosts of every datacenter the item owns. Hosts come back grouped by datacenter,
     * each group in NAME_ASC_CI order.
     */
    public List<EsxHost> getByDi(VmwareDiscoveryItem di) throws EsxHostServiceException {
        try {
            List<EsxHost> result = new ArrayList<>();
            for (Datacenter dc : gr.getMultipleByAttribute(Datacenter.class, null, "discoveryItem", di)) {
                result.addAll(getByDatacenter(dc));
            }
            return result;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * The hosts of the item with the given MOR id (one, or none).
     */
    public List<EsxHost> getByDi(VmwareDiscoveryItem di, String morId) throws EsxHostServiceException {
        try {
            List<EsxHost> result = new ArrayList<>();
            // Loads every host with this MOR id across all items, then keeps only those of di in
            // memory; a null di always gives an empty list.
            for (EsxHost host : gr.getMultipleByAttribute(EsxHost.class, null, "morId", morId)) {
                if (di != null && di.getId().equals(host.getDiscoveryItem().getId())) {
                    result.add(host);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    public List<EsxHost> getByVc(VirtualCenter vc) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    public List<EsxHost> getByDatacenter(Datacenter dc) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * There is no try here, because getByDatacenter already wraps its failures. An empty
     * collection gives an empty list.
     */
    public List<EsxHost> getByDatacenter(Collection<Datacenter> datacenters) throws EsxHostServiceException {
        List<EsxHost> result = new ArrayList<>();
        for (Datacenter dc : datacenters) {
            result.addAll(getByDatacenter(dc));
        }
        return result;
    }

    public List<EsxHost> getByCluster(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getMultipleByAttribute(EsxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Gives the same result as getByCluster.
     */
    public List<EsxHost> getClusterContents(Cluster cluster) throws EsxHostServiceException {
        return getByCluster(cluster);
    }

    public List<EsxHost> getClusterContentsOrderByHostname(Cluster cluster) throws EsxHostServiceException {
        List<EsxHost> hosts = getByCluster(cluster);
        // Sorts the returned list in place, with hosts whose hostname is null placed last.
        hosts.sort(Comparator.comparing(EsxHost::getHostname, Comparator.nullsLast(Comparator.naturalOrder())));
        return hosts;
    }

    /**
     * Counts in the resolver without loading the hosts.
     */
    public int countDescendantsByCluster(Cluster cluster) throws EsxHostServiceException {
        try {
            return gr.getInstanceCount(EsxHost.class, null, "cluster", cluster);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    public int countDescendantsByVirtualCenter(VirtualCenter vc) throws EsxHostServiceException {
        try {
            return gr.getInstanceCount(EsxHost.class, null, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Drops the links of the host to its datastores and networks.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeAllDatastoresAndNetworks(EsxHost host) throws EsxHostServiceException {
        try {
            // Only the host's two collections are emptied, on the reattached instance, and the
            // host itself stays.
            host = gr.reattach(host);
            host.getDatastores().clear();
            host.getNetworks().clear();
            gr.save(host);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * Removes the host; with withLinks its links to datastores and networks go first.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(EsxHost host, boolean withLinks) throws EsxHostServiceException {
        try {
            if (withLinks) {
                // Called on this instance, so it runs within this method's transaction.
                removeAllDatastoresAndNetworks(host);
            }
            // The host is reattached again because the call above works on its own reattached
            // copy.
            gr.remove(gr.reattach(host));
        } catch (EsxHostServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    public void remove(Collection<EsxHost> hosts) throws EsxHostServiceException {
        try {
            gr.remove(hosts);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }

    /**
     * The host the vid names, or null.
     */
    public EsxHost getByVid(String vid) throws EsxHostServiceException {
        try {
            // Anything the vid resolves to that is not an EsxHost fails the cast and comes back
            // wrapped as EsxHostServiceException.
            return (EsxHost) InventoryUtils.get(gr, vid);
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }
}
