/*
 * Persists VMware datacenters found during discovery and serves the queries and removals that
 * discovery runs over them. store maps a server datacenter onto a stored row. In an update context
 * it reuses the row found by discovery item and MOR id, and it saves through the shared
 * GenericResolver in one transaction. Every other method is a single resolver call, and failures
 * of any kind come back as DatacenterServiceException. countDescendantsByVirtualCenter walks the
 * stored datacenters of a vCenter and asks ClusterService for the count below each one.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatacenterServiceException;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for datacenter discovery.
 */
@Service("VmwareDatacenterService")
public class DatacenterService {

    /**
     * Writes the discovery log line for each stored datacenter.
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
     * Supplies the count below each datacenter for countDescendantsByVirtualCenter.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Stores a datacenter found under the vCenter (or, for a standalone host, under the item). Only
     * an update context reuses a stored row; the MOR id, added time and owners are set once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Datacenter store(DiscoveryContext context, Folder folder, com.vmware.vim25.mo.Datacenter vmwareDc)
            throws DatacenterServiceException {
        try {
            // The MOR id is the server's key for the datacenter: it keys the lookup and, on a new
            // row, also fills both morId and uuid.
            String morId = vmwareDc.getMOR().getValue();
            // Any other context always builds a new row, so a full discovery never reuses a stored
            // one; in an update, a miss also falls back to a new Datacenter.
            Datacenter dc = context instanceof UpdateDiscoveryContext
                    ? ObjectUtils.firstNonNull(getByMorId(context.getDi(), morId), new Datacenter()) : new Datacenter();
            dc.setName(StringUtils.unescapeVmwareUrlChars(vmwareDc.getName()))
                    .setFolder(folder)
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // The updated time comes from the context, so every object stored in one run carries
            // the same value.
            dc.setUpdated(context.getTimestamp());
            // A null id marks a row not yet saved; a reused row keeps its first MOR id, added
            // time, vCenter and discovery item.
            if (dc.getId() == null) {
                dc.setMorId(morId)
                        .setUuid(morId)
                        .setAdded(DatetimeUtils.getCurrentDatetime())
                        .setVirtualCenter(context.getVirtualCenter())
                        .setDiscoveryItem(context.getDi());
            }
            alerter.l7info("vmware.services.discovery.found.dc", dc.getName(), dc.getMorId());
            // Returns the instance the resolver gives back from save.
            return gr.save(dc);
        } catch (Throwable t) {
            // Wrapping every Throwable still lets the transaction, set to roll back on any
            // Throwable, undo the save.
            throw new DatacenterServiceException(t);
        }
    }

    /**
     * Matches on both discovery item and MOR id, so the same MOR id under another item is never
     * reused.
     */
    private Datacenter getByMorId(VmwareDiscoveryItem di, String morId) {
        return gr.getSingleByAttribute(Datacenter.class, null, "discoveryItem", di, "morId", morId);
    }

    public List<Datacenter> getWithDiscoveryItem(VmwareDiscoveryItem di) throws DatacenterServiceException {
        try {
            // Ordered by Restriction.NAME_ASC_CI, as are the other lists in this class.
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    public List<Datacenter> getByVc(VirtualCenter vc) throws DatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    /**
     * Datacenters of the vCenter that are in no folder.
     */
    public List<Datacenter> getTopLevel(VirtualCenter vc) throws DatacenterServiceException {
        try {
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "virtualCenter", vc, "folder", null);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    public List<Datacenter> getFolderContents(Folder folder) throws DatacenterServiceException {
        try {
            // Only datacenters whose folder is exactly this one; folders nested below it are not
            // searched.
            return gr.getMultipleByAttribute(Datacenter.class, Restriction.NAME_ASC_CI, "folder", folder);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    public void remove(Datacenter dc) throws DatacenterServiceException {
        try {
            // Removal errors surface as DatacenterServiceException like every other call here.
            gr.remove(dc);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    public void remove(Collection<Datacenter> datacenters) throws DatacenterServiceException {
        try {
            gr.remove(datacenters);
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }

    /**
     * Counts the datacenters of the vCenter and the clusters under them, with their contents.
     */
    public int countDescendantsByVirtualCenter(@NN VirtualCenter vc) throws DatacenterServiceException {
        try {
            int total = 0;
            // A DatacenterServiceException from getByVc is caught below and wrapped once more.
            for (Datacenter dc : getByVc(vc)) {
                // Each datacenter counts itself plus its clusters' count: two datacenters whose
                // clusters count 3 and 0 give (1 + 3) + (1 + 0) = 5, and no datacenters give 0.
                total += 1 + clusterService.countDescendantsByDatacenter(dc);
            }
            return total;
        } catch (Throwable t) {
            throw new DatacenterServiceException(t);
        }
    }
}
