package com.company.product.hypervisors.vmware.monitoring.util.common;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VmwareMonitoringUtils {

    /**
     * Counters whose name is missing from the map are skipped, so the result may be shorter than
     * counterTypes or empty.
     */
    public static List<PerfMetricId> getPerfMetricIds(HashMap<String, Integer> countersIdMaps, List<VmwareMntConstants.METRIC> counterTypes) {
        List<PerfMetricId> perfMetricIds = new ArrayList<>();
        for (VmwareMntConstants.METRIC counterType : counterTypes) {
            // Names must use the "group.name.rollup" form built by buildCountersIdMap, for example
            // "cpu.usage.average".
            Integer counterId = countersIdMaps.get(counterType.getMetricName());
            if (counterId != null) {
                PerfMetricId metricId = new PerfMetricId();
                metricId.setCounterId(counterId);
                metricId.setInstance("*"); // "*" selects all instances of the metric.
                perfMetricIds.add(metricId);
            }
        }
        return perfMetricIds;
    }

    /**
     * Returns one spec per morid, in the same order, and an empty array when morids is empty.
     */
    public static PerfQuerySpec[] buildPerfQuerySpecs(List<PerfMetricId> perfMetricIds, int intervalId, List<String> morids, String morType) {
        // One query spec per managed object; no start time is set, so the most recent
        // statistics for the given intervalId are returned.
        PerfQuerySpec[] perfQuerySpecs = new PerfQuerySpec[morids.size()];

        // Only the latest sample is requested.
        int numSample = 1;

        for (int i = 0; i < morids.size(); i++) {
            PerfQuerySpec querySpec = new PerfQuerySpec();

            querySpec.setEntity(VmwareUtils.mor(morids.get(i), morType));
            querySpec.setIntervalId(intervalId);
            querySpec.setFormat("csv"); // Possible values are normal and csv.
            querySpec.setMaxSample(numSample); // The maximum number of samples to retrieve.

            // Collect only the requested metrics for an entity.
            querySpec.setMetricId(perfMetricIds.toArray(new PerfMetricId[perfMetricIds.size()]));

            perfQuerySpecs[i] = querySpec;
        }

        return perfQuerySpecs;
    }

    /**
     * Maps "group.name.rollup" to the counter id. If two counters share a name, the later one
     * overwrites the earlier.
     */
    public static HashMap<String, Integer> buildCountersIdMap(PerformanceManager perfMgr) {
        PerfCounterInfo[] pcis = perfMgr.getPerfCounter();
        HashMap<String, Integer> countersIdMap = new HashMap<>();

        // Populate the key value pair, counterName & counterId
        for (PerfCounterInfo perfCounter : pcis) {
            Integer counterId = perfCounter.getKey(); // Identifier of a performance metric.
            String counterGroup = perfCounter.getGroupInfo().getKey(); // Each performance metric can be categorized into several groups.
            String counterName = perfCounter.getNameInfo().getKey(); // Name of a performance metric.
            // Uses the rollup enum's toString, so the key segment follows the vim25 enum's string
            // form.
            String counterRollupType = perfCounter.getRollupType().toString();
            String fullCounterName = counterGroup + "." + counterName + "." + counterRollupType;
            countersIdMap.put(fullCounterName, counterId);
        }

        return countersIdMap;
    }
}
