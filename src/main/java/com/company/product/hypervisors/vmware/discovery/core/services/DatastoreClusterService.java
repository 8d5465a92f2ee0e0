/*
 * Persists VMware datastore clusters found during discovery and keeps their size as the total of
 * the stored datastores that point at them. store creates a row, or in an update context reuses
 * one matched by discovery item and MOR id. It ties the row to the context's datacenter and
 * registers it in the context's cluster map. refresh reads only saved datastores, so datastores
 * must already be stored for their sizes to count. Failures of any kind come back as
 * DatastoreClusterServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.mo.StoragePod;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for datastore cluster discovery; the size of a cluster is that of its datastores.
 */
@Service("VmwareDatastoreClusterService")
public class DatastoreClusterService {

    /**
     * Writes the discovery log line for each stored cluster.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Shared persistence entry point for every read, save and removal in this class.
     */
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public DatastoreCluster store(DiscoveryContext context, StoragePod pod) throws DatastoreClusterServiceException {
        try {
            String morId = pod.getMOR().getValue();
            // Only an update context looks for a stored row; first takes the earliest match, and
            // an empty result falls back to a new cluster.
            DatastoreCluster dsc = context instanceof UpdateDiscoveryContext
                    ? ObjectUtils.firstNonNull(first(getByDi(context.getDi(), morId)), new DatastoreCluster()) : new DatastoreCluster();
            // Name, datacenter and condition are overwritten on every run, so a cluster that now
            // reports another datacenter is stored under it.
            dsc.setName(StringUtils.unescapeVmwareUrlChars(pod.getName()))
                    .setDatacenter(context.getDatacenter())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            dsc.setUpdated(context.getTimestamp());
            // Only an unsaved row gets its MOR id, uuid and added time; a reused row keeps them.
            if (dsc.getId() == null) {
                dsc.setMorId(morId).setUuid(morId).setAdded(DatetimeUtils.getCurrentDatetime());
            }
            dsc = gr.save(dsc);
            // The map is optional; when present, it holds the saved instance under the MOR id so
            // later steps of the same run can look the cluster up.
            if (context.getDatastoreClusters() != null) {
                context.getDatastoreClusters().put(morId, dsc);
            }
            alerter.l7info("vmware.services.discovery.found.datastore.cluster", dsc.getName(), dsc.getMorId());
            return dsc;
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    /**
     * Sums the size of the stored datastores of the cluster again.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public DatastoreCluster refresh(DatastoreCluster dsc) throws DatastoreClusterServiceException {
        try {
            // All work below is done on the instance reattach returns, and that instance is the
            // one saved.
            dsc = gr.reattach(dsc);
            long capacity = 0;
            long freeSpace = 0;
            // Sums over every datastore stored with this cluster: sizes 100/40 and 200/10 give
            // capacity 300 and free space 50, and no datastores give 0 and 0.
            for (Datastore ds : gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", dsc)) {
                capacity += ds.getCapacity();
                freeSpace += ds.getFreeSpace();
            }
            // The updated time is the current time, since no discovery context supplies a
            // timestamp here.
            dsc.setCapacity(capacity).setFreeSpace(freeSpace).setUpdated(DatetimeUtils.getCurrentDatetime());
            return gr.save(dsc);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    /**
     * The datastoreClusters of the item with the MOR id: one, none, or several when the server reused an id.
     */
    public List<DatastoreCluster> getByDi(VmwareDiscoveryItem di, String morId) throws DatastoreClusterServiceException {
        try {
            List<DatastoreCluster> result = new ArrayList<>();
            // Loads every cluster with the MOR id and keeps those whose item id matches; a null
            // item matches nothing, so the list is empty.
            for (DatastoreCluster item : gr.getMultipleByAttribute(DatastoreCluster.class, null, "morId", morId)) {
                if (di != null && di.getId().equals(item.getDiscoveryItem().getId())) {
                    result.add(item);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    public List<DatastoreCluster> getTopLevel(Datacenter dc) throws DatastoreClusterServiceException {
        try {
            // Filters on the datacenter alone, so clusters at any position in it are returned.
            return gr.getMultipleByAttribute(DatastoreCluster.class, Restriction.NAME_ASC_CI, "datacenter", dc);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    public void remove(DatastoreCluster dsc) throws DatastoreClusterServiceException {
        try {
            gr.remove(dsc);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    public void removeAllByDatacenter(Datacenter dc) throws DatastoreClusterServiceException {
        try {
            // Removes every cluster of the datacenter, as getTopLevel returns them all.
            gr.remove(getTopLevel(dc));
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    /**
     * Gives null for an empty list so that firstNonNull can fall back to a new object.
     */
    private static <T> T first(List<T> items) {
        return items.isEmpty() ? null : items.get(0);
    }
}
