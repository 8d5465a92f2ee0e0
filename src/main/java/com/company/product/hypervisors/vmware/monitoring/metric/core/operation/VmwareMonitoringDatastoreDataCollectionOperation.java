/*
 * Collects how full the monitored datastores of a discovery item are. Each requested vid is
 * resolved to a Datastore and keyed by its MorId, and each datastore's summary is then read live
 * through VmwareUtils.createDs with the request's si. An accessible datastore with a positive
 * capacity yields one DISK_USAGE_AVERAGE point, made by the host operation's point helper. It also
 * adds to the used and total sums and to the normal or high count; any other datastore counts as
 * unavailable. The sums are saved as the DATASTORE_CAPACITY and DATASTORE_USAGE summaries through
 * the host operation's saveSummary, the run time is logged, and the points are returned.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.DatastoreSummary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects how full the monitored datastores of a discovery item are: one point per datastore, and the capacity and
 * usage summaries of the item.
 */
@Component
public class VmwareMonitoringDatastoreDataCollectionOperation extends AbstractVmwareMonitoringDataCollectionOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Shares its static point helper, its threshold and its saveSummary, so both operations write
     * summaries and points the same way.
     */
    @Autowired
    private VmwareMonitoringHostDataCollectionOperation hostOperation;

    public List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException {
        try {
            DateTime start = DatetimeUtils.getCurrentDatetime();
            // Insertion order keeps the points in the request's order. A vid whose datastore is
            // not found is dropped and not counted at all. If two vids share a MorId, the later
            // vid is kept.
            Map<String, String> vidByMorId = new LinkedHashMap<>();
            gr.read(() -> {
                for (String vid : request.getSourceVids()) {
                    Datastore datastore = (Datastore) InventoryUtils.get(gr, vid);
                    if (datastore != null) {
                        vidByMorId.put(datastore.getMorId(), vid);
                    }
                }
            });
            List<MonitoringCollectedData> result = new ArrayList<>();
            long used = 0;
            long total = 0;
            long unavailable = 0;
            long normal = 0;
            long high = 0;
            for (Map.Entry<String, String> entry : vidByMorId.entrySet()) {
                DatastoreSummary summary = VmwareUtils.createDs(entry.getKey(), request.getSi()).getSummary();
                // A missing summary, an inaccessible datastore or a capacity of zero or less
                // counts as unavailable. It is skipped before the division below, so no point is
                // added for it.
                if (summary == null || !summary.isAccessible() || summary.getCapacity() <= 0) {
                    unavailable++;
                    continue;
                }
                long usedBytes = summary.getCapacity() - summary.getFreeSpace();
                // Rounds to two decimals. For example, capacity 1000 and free 250 give 750 used;
                // 750 × 10000 / 1000 = 7500, and rounding and dividing by 100 gives 75.0. value1
                // is then 750 / 1024 = 0 by integer division.
                double usedPercent = Math.round(usedBytes * 10000.0 / summary.getCapacity()) / 100.0;
                result.add(VmwareMonitoringHostDataCollectionOperation.point(entry.getValue(), request.getStartTime(),
                        MonitoringCollectedData.COUNTER_TYPE.DISK_USAGE_AVERAGE, usedPercent, usedBytes / 1024));
                used += usedBytes;
                total += summary.getCapacity();
                // The comparison is inclusive, so a datastore at exactly 90.0 counts as high.
                if (usedPercent >= VmwareMonitoringHostDataCollectionOperation.HIGH_USAGE_PERCENT) {
                    high++;
                } else {
                    normal++;
                }
            }
            String diVid = InventoryTypeService.toVid(request.getDiscoveryItem());
            // Stored as used, free and total. Here free is total minus used, with no floor at
            // zero.
            hostOperation.saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, used, total - used, total);
            hostOperation.saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE, unavailable, normal, high);
            alerter.l7info(Options.prefixedBy(request.getDiscoveryItem()), "vmware.monitoring.service.data.collection.datastore.finished",
                    DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis(), result.size(), request.getFrequency());
            return result;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }
}
