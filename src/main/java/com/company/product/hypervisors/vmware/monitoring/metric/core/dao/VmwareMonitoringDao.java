/*
 * Turns a set of performance counters into one averaged number per counter and managed object,
 * read from the real-time statistics of a vCenter or host. queryAverages maps each requested
 * metric to its counter id and builds one CSV query spec per object. It sends every spec in a
 * single queryPerf call and keeps each object's series keyed back to their metric. The caller
 * supplies the counter ids by metric name and a frequency that sets how many 20-second samples are
 * averaged. average parses each CSV series and skips negative samples.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Reads the performance statistics of a vCenter or host for the monitored items.
 */
@Repository
public class VmwareMonitoringDao {

    /**
     * The real-time interval of the performance manager, in seconds.
     */
    public static final int REAL_TIME_INTERVAL = 20;

    /**
     * The average of the latest samples of each metric, per managed object id; only the aggregate instance ("") of a
     * metric counts. Metrics the server does not know, and objects it gives no samples for, are left out.
     */
    public Map<String, Map<VmwareMntConstants.METRIC, Double>> queryAverages(PerformanceManager perfMgr, Map<String, Integer> countersIdMap,
            List<String> morIds, String morType, List<VmwareMntConstants.METRIC> metrics, int frequency) {
        Map<String, Map<VmwareMntConstants.METRIC, Double>> result = new HashMap<>();
        // Maps each returned series back to its metric; if two metrics share a counter id, the
        // later one wins here and the id is requested twice.
        Map<Integer, VmwareMntConstants.METRIC> metricByCounterId = new HashMap<>();
        List<PerfMetricId> metricIds = new ArrayList<>();
        for (VmwareMntConstants.METRIC metric : metrics) {
            // A metric whose name is not in countersIdMap is silently left out of the query.
            Integer counterId = countersIdMap.get(metric.getMetricName());
            if (counterId != null) {
                metricByCounterId.put(counterId, metric);
                PerfMetricId metricId = new PerfMetricId();
                metricId.setCounterId(counterId);
                metricId.setInstance("");
                metricIds.add(metricId);
            }
        }
        // Nothing to ask for, so the server is not called and the result is empty.
        if (metricIds.isEmpty() || morIds.isEmpty()) {
            return result;
        }
        // Integer division sets the sample count: a frequency of 300 gives 15 samples and 30 gives
        // 1, and anything under 20 gives 0, raised to 1.
        int samples = Math.max(1, frequency / REAL_TIME_INTERVAL);
        // One spec per object, all asking for the same metric ids, so one round trip covers every
        // object.
        PerfQuerySpec[] specs = new PerfQuerySpec[morIds.size()];
        for (int i = 0; i < morIds.size(); i++) {
            specs[i] = new PerfQuerySpec();
            specs[i].setEntity(VmwareUtils.mor(morIds.get(i), morType));
            specs[i].setIntervalId(REAL_TIME_INTERVAL);
            specs[i].setFormat("csv");
            specs[i].setMaxSample(samples);
            specs[i].setMetricId(metricIds.toArray(new PerfMetricId[0]));
        }
        PerfEntityMetricBase[] entities = perfMgr.queryPerf(specs);
        // A null answer is treated as no entities.
        for (PerfEntityMetricBase entity : entities == null ? new PerfEntityMetricBase[0] : entities) {
            // Only CSV results are read, matching the format requested above; an entity without
            // series is skipped.
            if (!(entity instanceof PerfEntityMetricCSV) || ((PerfEntityMetricCSV) entity).getValue() == null) {
                continue;
            }
            Map<VmwareMntConstants.METRIC, Double> values = new EnumMap<>(VmwareMntConstants.METRIC.class);
            for (PerfMetricSeriesCSV series : ((PerfEntityMetricCSV) entity).getValue()) {
                // A series with no id or with a counter that was not requested yields no metric
                // and is ignored.
                VmwareMntConstants.METRIC metric = series.getId() == null ? null : metricByCounterId.get(series.getId().getCounterId());
                Double average = average(series.getValue());
                if (metric != null && average != null) {
                    values.put(metric, average);
                }
            }
            if (!values.isEmpty()) {
                // Keyed by the managed object reference value, and only when at least one metric
                // averaged to a number.
                result.put(entity.getEntity().getValue(), values);
            }
        }
        return result;
    }

    /**
     * "10,20,30" gives 20; negative samples (none collected) are skipped, and no sample gives null.
     */
    static Double average(String csv) {
        // An unparsable sample makes Double.parseDouble throw NumberFormatException, which
        // propagates to queryAverages's caller.
        if (csv == null || csv.trim().isEmpty()) {
            return null;
        }
        double total = 0;
        int count = 0;
        for (String part : csv.split(",")) {
            if (!part.trim().isEmpty()) {
                double sample = Double.parseDouble(part.trim());
                // "10,-1,30" keeps 10 and 30 and gives 20; "-1,-1" keeps nothing and gives null.
                if (sample >= 0) {
                    total += sample;
                    count++;
                }
            }
        }
        return count == 0 ? null : total / count;
    }
}
