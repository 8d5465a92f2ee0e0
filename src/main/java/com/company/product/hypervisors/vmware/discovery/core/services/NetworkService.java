/*
 * Stores the networks found in a datacenter during discovery and answers which stored networks
 * belong to an item, a datacenter or a placement target. In an update context, store reuses the
 * network the discovery item already has under the same MOR id; otherwise it creates one. It then
 * saves it and registers it in the context's network map by MOR id, so hosts stored later in the
 * pass can link to it without a query. Every public method rethrows any failure as
 * NetworkServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.NetworkServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for network discovery.
 */
@Service("VmwareNetworkService")
public class NetworkService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;
    /**
     * Used only for the cluster case of getNetworks(Identifiable).
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Stores a network of the context's datacenter and keeps it in the context by its MOR id.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Network store(DiscoveryContext context, com.vmware.vim25.mo.Network vmwareNetwork) throws NetworkServiceException {
        try {
            String morId = vmwareNetwork.getMOR().getValue();
            // Only an update context looks for an existing record. first() of an empty list gives
            // null, so firstNonNull falls back to a new Network. With several matches, the first
            // one returned is reused.
            Network network = context instanceof UpdateDiscoveryContext
                    ? ObjectUtils.firstNonNull(first(getByDi(context.getDi(), morId)), new Network()) : new Network();
            network.setName(StringUtils.unescapeVmwareUrlChars(vmwareNetwork.getName()))
                    .setDatacenter(context.getDatacenter())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // Every store stamps the context's timestamp, so all objects written in one pass share
            // the same updated value.
            network.setUpdated(context.getTimestamp());
            // A null id means the record has never been saved. Only then are the MOR id, a uuid
            // equal to the MOR id and the added time set, so a reused network keeps its first
            // added time.
            if (network.getId() == null) {
                network.setMorId(morId).setUuid(morId).setAdded(DatetimeUtils.getCurrentDatetime());
            }
            // Later steps use the instance save returns, not the one built above.
            network = gr.save(network);
            // The map is optional; without it the network is only saved and logged.
            if (context.getNetworks() != null) {
                context.getNetworks().put(morId, network);
            }
            alerter.l7info("vmware.services.discovery.found.network", network.getName(), network.getMorId());
            return network;
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    /**
     * The networks of the item with the MOR id: one, none, or several when the server reused an id.
     */
    public List<Network> getByDi(VmwareDiscoveryItem di, String morId) throws NetworkServiceException {
        try {
            List<Network> result = new ArrayList<>();
            // Loads every network with this MOR id across all discovery items, then keeps only
            // those of di in memory. A null di always gives an empty list.
            for (Network item : gr.getMultipleByAttribute(Network.class, null, "morId", morId)) {
                if (di != null && di.getId().equals(item.getDiscoveryItem().getId())) {
                    result.add(item);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    public List<Network> getTopLevel(Datacenter dc) throws NetworkServiceException {
        try {
            // Only the networks whose datacenter attribute is dc, in NAME_ASC_CI order.
            return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Network> getNetworks(EsxHost host) throws NetworkServiceException {
        try {
            // Copies the host's collection into a new list, so callers can change the result
            // without touching the host's own collection.
            return new ArrayList<>(gr.reattach(host).getNetworks());
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    /**
     * The networks a target can use: those of a host, those every host of a cluster has, and for a
     * resource pool those of the cluster or host it belongs to.
     */
    @Transactional(readOnly = true)
    public List<Network> getNetworks(Identifiable target) throws NetworkServiceException {
        try {
            Identifiable attached = gr.reattach(target);
            // A pool is replaced by its first ancestor that is not a pool, then handled below as
            // that host or cluster.
            if (attached instanceof ResourcePool) {
                attached = (Identifiable) ((ResourcePool) attached).getFirstNonResourcePoolParent();
            }
            if (attached instanceof EsxHost) {
                return getNetworks((EsxHost) attached);
            }
            if (attached instanceof Cluster) {
                return clusterService.getNetworks((Cluster) attached);
            }
            // Any other kind of target gets an empty list rather than an exception.
            return new ArrayList<>();
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    public void remove(Network network) throws NetworkServiceException {
        try {
            gr.remove(network);
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    public void remove(Collection<Network> networks) throws NetworkServiceException {
        try {
            gr.remove(networks);
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    public void removeAllByDatacenter(Datacenter dc) throws NetworkServiceException {
        // No try is needed here, because getTopLevel and remove already wrap their own failures.
        remove(getTopLevel(dc));
    }

    /**
     * Returns null for an empty list, which lets store fall back to a new entity with
     * firstNonNull.
     */
    private static <T> T first(List<T> items) {
        return items.isEmpty() ? null : items.get(0);
    }
}
