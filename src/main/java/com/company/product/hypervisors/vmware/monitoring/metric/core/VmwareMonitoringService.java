/*
 * Resolves monitored inventory objects to their VMware discovery metadata, and maintains the
 * MonitoringMetricSummary rows that are keyed by discovery item vid. All lookups, existence
 * checks, saves and removals go through the injected GenericResolver. resetMonitoringSummary
 * deletes summary rows of a report type once nothing monitored backs that type.
 * updateInaccessibleMonitoringSummary zeroes or folds the values for a single discovery item. Each
 * public method wraps any Throwable in VmwareMonitoringServiceException, and only
 * getVmwareDiscoveryItem is declared as a read-only transaction.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmwareMonitoringService {

    /**
     * The only dependency, shared by all three methods for every query and write.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Get the vmware discovery metadata from the monitored object, independently from the monitored object type
     *
     * @param monitoredVid the <code>MonitoredObject</code> or the <code>MonitoredContainer</code>
     * @return the <code>VmwareDiscoveryItem</code> containing the metdata
     * @throws VmwareMonitoringServiceException thrown when unexpected error occurs
     */
    @Transactional(readOnly = true)
    public VmwareDiscoveryItem getVmwareDiscoveryItem(String monitoredVid) throws VmwareMonitoringServiceException {
        try {
            // The cast to Identifiable happens before any type check, so a resolved object of
            // another class fails here, and the catch below wraps that failure.
            Identifiable sourceContainer = (Identifiable)InventoryUtils.getExisting(gr, monitoredVid);

            // Stays null when the entity matches none of the seven types checked below, so callers
            // get null rather than an exception for any other type.
            VmwareDiscoveryItem discoveryItem = null;
            // Each branch casts to its concrete type to reach that type's getDiscoveryItem, and
            // the first matching instanceof branch wins.
            if (sourceContainer instanceof EsxHost) {
                EsxHost host = (EsxHost)sourceContainer;

                discoveryItem = host.getDiscoveryItem();

            } else if (sourceContainer instanceof VirtualCenter) {
                VirtualCenter virtualCenter = (VirtualCenter)sourceContainer;

                discoveryItem = virtualCenter.getDiscoveryItem();

            } else if (sourceContainer instanceof Datacenter) {
                Datacenter datacenter = (Datacenter)sourceContainer;

                discoveryItem = datacenter.getDiscoveryItem();

            } else if (sourceContainer instanceof ResourcePool) {
                ResourcePool resourcePool = (ResourcePool)sourceContainer;

                discoveryItem = resourcePool.getDiscoveryItem();

            } else if (sourceContainer instanceof Folder) {
                Folder folder = (Folder)sourceContainer;

                discoveryItem = folder.getDiscoveryItem();

            } else if (sourceContainer instanceof Datastore) {
                Datastore datastore = (Datastore)sourceContainer;

                discoveryItem = datastore.getDiscoveryItem();

            } else if (sourceContainer instanceof VirtualMachine) {
                VirtualMachine virtualMachine = (VirtualMachine)sourceContainer;

                discoveryItem = virtualMachine.getDiscoveryItem();
            }

            return discoveryItem;
        } catch (Throwable t) {
            // Catching Throwable means runtime exceptions and Errors also reach the caller as the
            // checked service exception.
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Cleanup the metric summary related to monitoring previously configured. The monitoring summary for
     * an host will be preserved only if a monitored <code>MonitoringContainer</code> is found for the disovery item.
     * The same apply for a virtual machine and for a datastore.
     *
     * @throws VmwareMonitoringServiceException thrown when unexpected error occurs
     */
    public void resetMonitoringSummary() throws VmwareMonitoringServiceException {
        try {
            // Gives the distinct discovery item vids across all summary rows; each is handled on
            // its own, and an empty list removes nothing.
            List<String> diVids = gr.getUniqueValues(MonitoringMetricSummary.class, "discoveryItemVid");

            for (String diVid : diVids) {
                // Monitoring objects and containers reference the discovery item by numeric id
                // while summaries store the vid, so the id is derived for the exists queries.
                Long id = InventoryTypeService.getIdFromVid(diVid);

                // verify exist monitored object for the discovery item
                boolean existMonitoriedVM = gr.exists(MonitoringObject.class,
                    new Object[] { "isTemplate", false, "sourceType", VmwareConstants.TYPE.VM.getValue(), "discoveryItemId", id });

                // Unlike the VM check above, this one does not filter on isTemplate, so any
                // datastore-type MonitoringObject with this id keeps the datastore summaries.
                boolean existMonitoriedDatastore = gr.exists(MonitoringObject.class,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VMWARE_DATASTORE.getValue(), "discoveryItemId", id });

                // verify exist monitored container for the discovery item
                boolean existMonitoriedHost = gr.exists(MonitoringContainer.class,
                    new Object[] { "isMonitored", true, "discoveryItemId", id });

                // The three host report types survive only when a container for this item has
                // isMonitored true; each removal is narrowed to one type and this vid, so other
                // types' rows are untouched.
                if (!existMonitoriedHost) {
                    gr.removeByAttribute(MonitoringMetricSummary.class, null,
                        new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU, "discoveryItemVid", diVid });

                    gr.removeByAttribute(MonitoringMetricSummary.class, null,
                        new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY, "discoveryItemVid", diVid });

                    gr.removeByAttribute(MonitoringMetricSummary.class, null,
                        new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE, "discoveryItemVid", diVid });
                }

                // Because the VM check excludes templates, an item whose only monitored VMs are
                // templates loses its VM usage summary.
                if (!existMonitoriedVM) {

                    gr.removeByAttribute(MonitoringMetricSummary.class, null,
                        new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.VM_USAGE, "discoveryItemVid", diVid });
                }

                // The three checks are independent, so one vid can keep its host rows while losing
                // its VM and datastore rows in the same pass.
                if (!existMonitoriedDatastore) {

                    gr.removeByAttribute(MonitoringMetricSummary.class, null,
                        new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, "discoveryItemVid", diVid });

                    gr.removeByAttribute(MonitoringMetricSummary.class, null,
                        new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE, "discoveryItemVid", diVid });
                }
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Updates the monitoring summary for the container, VM and datastore with the given discovery item.
     * Physical CPU, physical memory and datastore capacity are reset to zero.
     * For host usage, VM usage and datastore usage the other values are summed into the first one and reset.
     *
     * @param diVid the discovery item vid
     * @throws VmwareMonitoringServiceException thrown when unexpected error occurs
     */
    public void updateInaccessibleMonitoringSummary(String diVid) throws VmwareMonitoringServiceException {
        // Each of the six report types is fetched separately by type and vid, and a null result is
        // skipped, so items with only some of the summaries are handled.
        try {
            // cpu capacity report
            MonitoringMetricSummary cpuSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU, "discoveryItemVid", diVid });

            if (cpuSummary != null) {
                // Capacity reports have all three fields zeroed; the setters return the summary,
                // which lets the calls chain.
                cpuSummary.setValue(0L).setValue1(0L).setValue2(0L);

                gr.save(cpuSummary);
            }

            // memory capacity report
            MonitoringMetricSummary memSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY, "discoveryItemVid", diVid });

            if (memSummary != null) {
                memSummary.setValue(0L).setValue1(0L).setValue2(0L);

                gr.save(memSummary);
            }

            // host usage report
            MonitoringMetricSummary hostSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE, "discoveryItemVid", diVid });

            if (hostSummary != null) {
                // Folds value1 into value and clears it, leaving value2 unchanged; for example
                // value 5 and value1 3 become value 8 and value1 0.
                hostSummary.setValue(hostSummary.getValue() + hostSummary.getValue1()).setValue1(0L);

                gr.save(hostSummary);
            }

            // VM usage report
            MonitoringMetricSummary vmSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.VM_USAGE, "discoveryItemVid", diVid });

            if (vmSummary != null) {
                // All three fields are folded, so the total is kept; for example 4, 2 and 1 become
                // 7, 0 and 0.
                vmSummary.setValue(vmSummary.getValue() + vmSummary.getValue1() + vmSummary.getValue2()).setValue1(0L).setValue2(0L);

                gr.save(vmSummary);
            }

            // datastore capacity report
            MonitoringMetricSummary dsCapacitySummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, "discoveryItemVid", diVid });

            if (dsCapacitySummary != null) {
                // Treated like the physical CPU and memory capacity reports: every field is set to
                // zero.
                dsCapacitySummary.setValue(0L).setValue1(0L).setValue2(0L);

                gr.save(dsCapacitySummary);
            }

            // datastore usage report
            MonitoringMetricSummary dsSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                new Object[] { "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE, "discoveryItemVid", diVid });

            if (dsSummary != null) {
                // Same fold as host usage, with value2 untouched; for example value 10 and value1
                // 6 become 16 and 0.
                dsSummary.setValue(dsSummary.getValue() + dsSummary.getValue1()).setValue1(0L);

                gr.save(dsSummary);
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }
}
