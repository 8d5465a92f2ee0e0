/*
 * Collects CPU and memory use for the monitored hosts of a discovery item. Each requested vid is
 * resolved to an EsxHost keyed by its MorId, and averages for six host metrics are queried for all
 * hosts in one vmwareMonitoringDao call. Each host's values become three points: CPU percent,
 * memory percent with consumed memory as value1, and CPU MHz. The same loop sums used and total
 * CPU and memory and counts each host as unavailable, normal or high. These sums become the
 * PHYSICAL_CPU, PHYSICAL_MEMORY and HOST_USAGE summaries. The datastore and machine operations in
 * this package also use the static helpers, the threshold and saveSummary, so a change here
 * changes all three.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects the CPU and memory use of the monitored hosts of a discovery item: one point per counter and host, and the
 * capacity and usage summaries of the item.
 */
@Component
public class VmwareMonitoringHostDataCollectionOperation extends AbstractVmwareMonitoringDataCollectionOperation {

    /**
     * Usage in percent from which a host counts as highly used.
     */
    static final double HIGH_USAGE_PERCENT = 90;

    /**
     * These are the six metrics the loop below reads. A metric missing from a host's map reads as
     * null and becomes 0 through percent or round.
     */
    private static final List<VmwareMntConstants.METRIC> METRICS = CollectionUtils.arl(
            VmwareMntConstants.METRIC.HOST_AVERAGE_CPU_USAGE,
            VmwareMntConstants.METRIC.HOST_AVERAGE_MEMORY_USAGE,
            VmwareMntConstants.METRIC.HOST_CPU_USAGE,
            VmwareMntConstants.METRIC.HOST_MEMORY_USAGE,
            VmwareMntConstants.METRIC.HOST_CPU_TOTAL_CAPACITY,
            VmwareMntConstants.METRIC.HOST_MEMORY_TOTAL_CAPACITY);

    @Autowired
    private GenericResolver gr;

    public List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException {
        try {
            DateTime start = DatetimeUtils.getCurrentDatetime();
            // Keys are MorIds in request order. A vid with no host found is left out entirely and
            // is not counted even as unavailable.
            Map<String, String> vidByMorId = new LinkedHashMap<>();
            gr.read(() -> {
                for (String vid : request.getSourceVids()) {
                    EsxHost host = (EsxHost) InventoryUtils.get(gr, vid);
                    if (host != null) {
                        vidByMorId.put(host.getMorId(), vid);
                    }
                }
            });
            Map<String, Map<VmwareMntConstants.METRIC, Double>> values = vmwareMonitoringDao.queryAverages(request.getPerfMgr(),
                    request.getCountersIdMap(), new ArrayList<>(vidByMorId.keySet()), VmwareConstants.EXTERNAL_HOST, METRICS,
                    request.getFrequency());

            List<MonitoringCollectedData> result = new ArrayList<>();
            long usedMhz = 0;
            long totalMhz = 0;
            long usedMemoryKb = 0;
            long totalMemoryKb = 0;
            long unavailable = 0;
            long normal = 0;
            long high = 0;
            for (Map.Entry<String, String> entry : vidByMorId.entrySet()) {
                // A host with no entry in the query result counts as unavailable and adds no
                // points or totals.
                Map<VmwareMntConstants.METRIC, Double> hostValues = values.get(entry.getKey());
                if (hostValues == null) {
                    unavailable++;
                    continue;
                }
                double cpuPercent = percent(hostValues.get(VmwareMntConstants.METRIC.HOST_AVERAGE_CPU_USAGE));
                double memoryPercent = percent(hostValues.get(VmwareMntConstants.METRIC.HOST_AVERAGE_MEMORY_USAGE));
                long cpuMhz = round(hostValues.get(VmwareMntConstants.METRIC.HOST_CPU_USAGE));
                long consumedKb = round(hostValues.get(VmwareMntConstants.METRIC.HOST_MEMORY_USAGE));
                // The CPU percent point has no value1. The memory point carries consumed memory as
                // value1, and the MHz point stores its long value as a double.
                result.add(point(entry.getValue(), request.getStartTime(), MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE, cpuPercent, null));
                result.add(point(entry.getValue(), request.getStartTime(), MonitoringCollectedData.COUNTER_TYPE.MEMORY_USAGE_AVERAGE, memoryPercent,
                        consumedKb));
                result.add(point(entry.getValue(), request.getStartTime(), MonitoringCollectedData.COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE,
                        (double) cpuMhz, null));
                usedMhz += cpuMhz;
                totalMhz += round(hostValues.get(VmwareMntConstants.METRIC.HOST_CPU_TOTAL_CAPACITY));
                usedMemoryKb += consumedKb;
                // Memory capacity is multiplied by 1024 before it is summed, while consumed memory
                // is summed as read. For example, a capacity of 2048 adds 2097152 to
                // totalMemoryKb.
                totalMemoryKb += round(hostValues.get(VmwareMntConstants.METRIC.HOST_MEMORY_TOTAL_CAPACITY)) * 1024;
                // A host is high when either CPU or memory is 90.0 or more. A host at 89.99 for
                // both counts as normal.
                if (cpuPercent >= HIGH_USAGE_PERCENT || memoryPercent >= HIGH_USAGE_PERCENT) {
                    high++;
                } else {
                    normal++;
                }
            }
            String diVid = InventoryTypeService.toVid(request.getDiscoveryItem());
            // Free is clamped at 0, while used and total are kept as summed. For example, usedMhz
            // 5000 with totalMhz 4000 stores free 0, not -1000.
            saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU, usedMhz, Math.max(0, totalMhz - usedMhz), totalMhz);
            saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY, usedMemoryKb, Math.max(0, totalMemoryKb - usedMemoryKb),
                    totalMemoryKb);
            // For the usage kinds the three values are the unavailable, normal and high counts, in
            // that order.
            saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE, unavailable, normal, high);
            alerter.l7info(Options.prefixedBy(request.getDiscoveryItem()), "vmware.monitoring.service.data.collection.host.finished",
                    DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis(), result.size(), request.getFrequency());
            return result;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * The server reports usage in hundredths of a percent: 4567 is 45.67 %.
     */
    static double percent(Double value) {
        // Math.round first goes to whole hundredths and the result is then divided by 100. So
        // 4567.6 becomes 4568 and then 45.68, and null becomes 0.
        return value == null ? 0 : Math.round(value) / 100.0;
    }

    /**
     * Null becomes 0, and halves round up, so 2.5 gives 3.
     */
    static long round(Double value) {
        return value == null ? 0 : Math.round(value);
    }

    /**
     * A point of the hour view; the minute numbers it within its ten-minute step.
     */
    static MonitoringCollectedData point(String vid, DateTime collected, MonitoringCollectedData.COUNTER_TYPE counterType, Double value,
            Long value1) {
        // Each point is an unaggregated ONE_HOUR point, stamped with the collection start time,
        // and its created time is the current time. aggregateCounter is the start time's minute of
        // the hour modulo 10, so a start at 10:37 gives 7 and one at 10:40 gives 0.
        return new MonitoringCollectedData()
                .setSourceVid(vid)
                .setCollectedDate(collected)
                .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                .setCounterType(counterType)
                .setValue(value)
                .setValue1(value1)
                .setAggregateCounter(collected.getMinuteOfHour() % 10)
                .setAggregated(false)
                .setCreated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Replaces the summary of a kind of the discovery item.
     */
    void saveSummary(String diVid, MonitoringMetricSummary.REPORT_TYPE type, long value, long value1, long value2) throws Exception {
        // Looks up the row by type and discovery item vid, and makes a new one when none is found.
        // Each pair so keeps one row, which every later run overwrites with its three values. The
        // lookup and the save run inside the same gr.write lambda, and a failure there propagates
        // to the calling collect method.
        gr.write(() -> {
            MonitoringMetricSummary summary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", type, "discoveryItemVid", diVid);
            if (summary == null) {
                summary = new MonitoringMetricSummary().setType(type).setDiscoveryItemVid(diVid);
            }
            gr.save(summary.setValue(value).setValue1(value1).setValue2(value2));
        });
    }
}
