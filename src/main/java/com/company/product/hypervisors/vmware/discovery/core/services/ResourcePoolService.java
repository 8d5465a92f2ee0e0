/*
 * Stores the resource pool tree of a cluster or standalone host, and answers and removes pools by
 * datacenter or cluster. store saves one pool, registers it in the context's pool map by MOR id,
 * then recurses into the child pools with the saved pool as their parent. As a result a whole
 * subtree is written in one transaction and rolled back together on any failure. In an update
 * context, store reuses the pool the discovery item already has under that MOR id. Bulk removal
 * orders pools deepest first, so no pool is handed over before its children.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for resource pool discovery. The root pool of a cluster or host is not stored:
 * its pools are stored without a parent pool.
 */
@Service("VmwareResourcePoolService")
public class ResourcePoolService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Stores the pool and, under it, its child pools. The pool belongs to the given cluster or, for
     * a standalone host, to the host.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ResourcePool store(DiscoveryContext context, ResourcePool parent, Cluster cluster, EsxHost host,
            com.vmware.vim25.mo.ResourcePool vmwarePool) throws ResourcePoolServiceException {
        try {
            String morId = vmwarePool.getMOR().getValue();
            // Only an update context looks for an existing pool; getByDi gives the first match or
            // null, and null falls back to a new ResourcePool.
            ResourcePool pool = context instanceof UpdateDiscoveryContext
                    ? ObjectUtils.firstNonNull(getByDi(context.getDi(), morId), new ResourcePool()) : new ResourcePool();
            // Parent, cluster, host and datacenter are overwritten on every store, so a reused
            // pool takes the place the server now reports for it.
            pool.setName(StringUtils.unescapeVmwareUrlChars(vmwarePool.getName()))
                    .setResourcePool(parent)
                    .setCluster(cluster)
                    .setEsxHost(host)
                    .setDatacenter(context.getDatacenter())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            pool.setUpdated(context.getTimestamp());
            // Only a never-saved pool gets its MOR id, a uuid equal to the MOR id and its added
            // time, so a reused pool keeps its first added time.
            if (pool.getId() == null) {
                pool.setMorId(morId).setUuid(morId).setAdded(DatetimeUtils.getCurrentDatetime());
            }
            // The children below receive this saved instance as their parent, not the one built
            // above.
            pool = gr.save(pool);
            if (context.getResourcePools() != null) {
                context.getResourcePools().put(morId, pool);
            }
            alerter.l7info("vmware.services.discovery.found.resource.pool", pool.getName(), pool.getMorId());
            // The recursion is a plain call on this instance, so it runs in this same transaction.
            // A failure deep in the tree is wrapped once more at each level on its way up.
            for (com.vmware.vim25.mo.ResourcePool child : vmwarePool.getResourcePools()) {
                store(context, pool, cluster, host, child);
            }
            return pool;
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    private ResourcePool getByDi(VmwareDiscoveryItem di, String morId) {
        // Loads every pool with this MOR id across all items and returns the first that belongs to
        // di. A null di or no match gives null. Failures propagate to store, which wraps them.
        for (ResourcePool pool : gr.getMultipleByAttribute(ResourcePool.class, null, "morId", morId)) {
            if (di != null && di.getId().equals(pool.getDiscoveryItem().getId())) {
                return pool;
            }
        }
        return null;
    }

    public List<ResourcePool> getByDatacenter(Datacenter dc) throws ResourcePoolServiceException {
        try {
            // Returns pools at every depth, not just top-level ones, because store gives each pool
            // the context's datacenter.
            return gr.getMultipleByAttribute(ResourcePool.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Hierarchical getFirstNonResourcePoolParent(ResourcePool pool) throws ResourcePoolServiceException {
        try {
            // Walks the parent chain on the reattached instance rather than on the argument.
            return gr.reattach(pool).getFirstNonResourcePoolParent();
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    public int countDescendantsByCluster(Cluster cluster) throws ResourcePoolServiceException {
        try {
            // Counts pools at every depth in the cluster, since store passes the same cluster down
            // to every child.
            return gr.getInstanceCount(ResourcePool.class, null, "cluster", cluster);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    public void remove(ResourcePool pool) throws ResourcePoolServiceException {
        try {
            gr.remove(pool);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    /**
     * Pools refer to their parent pools, so the deepest go first.
     */
    public void removeAllByDatacenter(Datacenter dc) throws ResourcePoolServiceException {
        try {
            List<ResourcePool> pools = getByDatacenter(dc);
            // Descending depth. For a chain A→B→C, C has depth 2 and sorts before B (1) and A (0),
            // so the list is handed to remove leaf-first. Each comparison walks both parent
            // chains.
            pools.sort((a, b) -> Integer.compare(depth(b), depth(a)));
            gr.remove(pools);
        } catch (Throwable t) {
            throw new ResourcePoolServiceException(t);
        }
    }

    /**
     * Counts the ancestor pools. A pool stored without a parent, directly under a cluster or host,
     * has depth 0.
     */
    private static int depth(ResourcePool pool) {
        int depth = 0;
        for (ResourcePool p = pool.getResourcePool(); p != null; p = p.getResourcePool()) {
            depth++;
        }
        return depth;
    }
}
