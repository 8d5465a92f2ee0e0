/*
 * Persists VMware datastores found during discovery and keeps their name, type, URL, size and
 * state in line with the server. store and refresh both pass the server's DatastoreSummary through
 * update, so a discovery run and a single refresh set fields by the same rules. store takes its
 * timestamp from the context, while refresh uses the current time. store reuses a row matched by
 * discovery item and MOR id only in an update context, and registers the saved datastore in the
 * context's map. destroyDatastore acts on the server only and removes no stored row, and every
 * failure comes back as DatastoreServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for datastore discovery.
 */
@Service("VmwareDatastoreService")
public class DatastoreService {

    /**
     * Writes the discovery log line for each stored datastore.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Shared persistence entry point for every read, save and removal in this class.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Stores a datastore of the context's datacenter, in the given datastore cluster or in none, and
     * keeps it in the context by its MOR id.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Datastore store(DiscoveryContext context, DatastoreCluster datastoreCluster, com.vmware.vim25.mo.Datastore vmwareDs)
            throws DatastoreServiceException {
        try {
            String morId = vmwareDs.getMOR().getValue();
            // first takes the earliest row of the item with this MOR id; no row, or a non-update
            // context, means a new Datastore.
            Datastore ds = context instanceof UpdateDiscoveryContext
                    ? ObjectUtils.firstNonNull(first(getByDi(context.getDi(), morId)), new Datastore()) : new Datastore();
            // The cluster is set on every run, so passing null puts even a reused datastore back
            // among the datacenter's top-level datastores.
            ds.setDatacenter(context.getDatacenter()).setDatastoreCluster(datastoreCluster);
            // update fills the server fields and the updated time before the id check, so new and
            // reused rows get the same values.
            update(ds, vmwareDs.getSummary(), context.getTimestamp());
            if (ds.getId() == null) {
                ds.setMorId(morId).setUuid(morId).setAdded(DatetimeUtils.getCurrentDatetime());
            }
            ds = gr.save(ds);
            // The map is optional; when present, it holds the saved instance under the MOR id for
            // later steps of the same run.
            if (context.getDatastores() != null) {
                context.getDatastores().put(morId, ds);
            }
            alerter.l7info("vmware.services.discovery.found.datastore", ds.getName(), ds.getMorId());
            return ds;
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * A datastore whose summary the server no longer gives is not found.
     */
    private static void update(Datastore ds, DatastoreSummary summary, org.joda.time.DateTime timestamp) {
        // Without a summary, the name, type, URL and sizes keep their last stored values and only
        // the condition changes.
        if (summary == null) {
            ds.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        } else {
            // An accessible datastore becomes NORMAL and any other INACCESSIBLE; capacity and free
            // space are copied exactly as the summary gives them.
            ds.setName(StringUtils.unescapeVmwareUrlChars(summary.getName()))
                    .setType(summary.getType())
                    .setUrl(summary.getUrl())
                    .setCapacity(summary.getCapacity())
                    .setFreeSpace(summary.getFreeSpace())
                    .setCondition(summary.isAccessible() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
        }
        // Set in both branches, so even a datastore marked NOT_FOUND records when it was last
        // checked.
        ds.setUpdated(timestamp);
    }

    /**
     * Reads the size and state of the datastore again from its server.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Datastore refresh(Datastore ds) throws DatastoreServiceException {
        try {
            ds = gr.reattach(ds);
            // The session is opened on the datastore's own discovery item and closed by
            // try-with-resources before the save runs.
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, ds.getDiscoveryItem())) {
                update(ds, VmwareUtils.createDs(ds.getMorId(), si).getSummary(), DatetimeUtils.getCurrentDatetime());
            }
            return gr.save(ds);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Removes a datastore from its server, as for one mounted for a recovery.
     */
    public void destroyDatastore(VmwareDiscoveryItem di, String morId) throws DatastoreServiceException {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, di)) {
            // waitForTask blocks until the server ends the task and returns its state, which is
            // compared to "success" without regard to case.
            Task task = VmwareUtils.createDs(morId, si).destroy_Task();
            if (!"success".equalsIgnoreCase(task.waitForTask())) {
                // The message carries the MOR id and the failure reason the task reports.
                throw new DatastoreServiceException(Lang.get("vmware.services.datastore.destroy.failed", morId,
                        VmwareUtils.getTaskFailureReason(task)));
            }
        } catch (DatastoreServiceException e) {
            // Rethrown as is, so the failure built above is not wrapped again by the Throwable
            // branch and keeps its message.
            throw e;
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    public List<Datastore> getAll() throws DatastoreServiceException {
        try {
            return gr.getAll(Datastore.class);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    public List<Datastore> getByDi(DiscoveryItem di) throws DatastoreServiceException {
        try {
            List<Datastore> result = new ArrayList<>();
            // Loads every datastore and filters by the item's id in memory, so the work grows with
            // all stored datastores, not only this item's.
            for (Datastore ds : gr.getAll(Datastore.class)) {
                if (ds.getDiscoveryItem().getId().equals(di.getId())) {
                    result.add(ds);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    public List<Datastore> getByDi(VmwareDiscoveryItem di) throws DatastoreServiceException {
        // The cast selects the DiscoveryItem overload; without it, this call would pick itself as
        // the more specific overload and recurse without end.
        return getByDi((DiscoveryItem) di);
    }

    /**
     * The datastores of the item with the MOR id: one, none, or several when the server reused an id.
     */
    public List<Datastore> getByDi(VmwareDiscoveryItem di, String morId) throws DatastoreServiceException {
        try {
            List<Datastore> result = new ArrayList<>();
            // Loads every datastore with the MOR id and keeps those whose item id matches; a null
            // item matches nothing, so the list is empty.
            for (Datastore item : gr.getMultipleByAttribute(Datastore.class, null, "morId", morId)) {
                if (di != null && di.getId().equals(item.getDiscoveryItem().getId())) {
                    result.add(item);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Datastores of the datacenter that are in no datastore cluster.
     */
    public List<Datastore> getTopLevel(Datacenter dc) throws DatastoreServiceException {
        try {
            return gr.getMultipleByAttribute(Datastore.class, Restriction.NAME_ASC_CI, "datacenter", dc, "datastoreCluster", null);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    public void remove(Datastore ds) throws DatastoreServiceException {
        try {
            gr.remove(ds);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    public void remove(Collection<Datastore> datastores) throws DatastoreServiceException {
        try {
            gr.remove(datastores);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    public void removeAllByDatacenter(Datacenter dc) throws DatastoreServiceException {
        try {
            // Every datastore of the datacenter, inside a cluster or not, unlike getTopLevel.
            gr.remove(gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc));
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }

    /**
     * Gives null for an empty list so that firstNonNull can fall back to a new object.
     */
    private static <T> T first(List<T> items) {
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The datastore the vid names, or null.
     */
    public Datastore getByVid(String vid) throws DatastoreServiceException {
        try {
            // A vid that names another kind of object fails the cast with ClassCastException,
            // which comes back as DatastoreServiceException.
            return (Datastore) InventoryUtils.get(gr, vid);
        } catch (Throwable t) {
            throw new DatastoreServiceException(t);
        }
    }
}
