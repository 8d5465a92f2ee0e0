/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSummaryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The performance statistics of a server: the counters and samples its objects were described with
 * ("counters", counter "group.name.ROLLUP" to comma-separated samples, oldest first).
 */
public class PerformanceManager extends ManagedObject {

    public PerformanceManager(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public PerfCounterInfo[] getPerfCounter() {
        List<String> names = inventory().getCounterNames();
        PerfCounterInfo[] counters = new PerfCounterInfo[names.size()];
        for (int i = 0; i < counters.length; i++) {
            String name = names.get(i);
            counters[i] = new PerfCounterInfo();
            // Counter keys here are just 1 to n in the order of the counter names, not the keys
            // the server assigns in vSphere.
            counters[i].setKey(i + 1);
            counters[i].setGroupInfo(description(name.substring(0, name.indexOf('.'))));
            counters[i].setNameInfo(description(name.substring(name.indexOf('.') + 1, name.lastIndexOf('.'))));
            counters[i].setRollupType(PerfSummaryType.valueOf(name.substring(name.lastIndexOf('.') + 1)));
        }
        return counters;
    }

    /**
     * The latest samples (at most maxSample) of the asked counters of each entity that has any.
     */
    @SuppressWarnings("unchecked")
    public PerfEntityMetricBase[] queryPerf(PerfQuerySpec[] querySpec) {
        List<String> names = inventory().getCounterNames();
        List<PerfEntityMetricBase> result = new ArrayList<>();
        // Only the entity, the metric ids and maxSample are read here; interval, start time, end
        // time and format are ignored, and a CSV result is always given, whereas vSphere gives
        // PerfEntityMetric for the default normal format.
        for (PerfQuerySpec spec : querySpec) {
            Map<String, String> samples = (Map<String, String>) inventory().get(spec.getEntity(), "counters");
            List<PerfMetricSeriesCSV> series = new ArrayList<>();
            for (PerfMetricId id : samples == null || spec.getMetricId() == null ? new PerfMetricId[0] : spec.getMetricId()) {
                String csv = id.getCounterId() < 1 || id.getCounterId() > names.size() ? null : samples.get(names.get(id.getCounterId() - 1));
                if (csv != null) {
                    String[] values = csv.split(",");
                    int max = spec.getMaxSample() == null ? values.length : Math.min(values.length, spec.getMaxSample());
                    PerfMetricSeriesCSV one = new PerfMetricSeriesCSV();
                    one.id = id;
                    one.value = String.join(",", Arrays.copyOfRange(values, values.length - max, values.length));
                    series.add(one);
                }
            }
            if (!series.isEmpty()) {
                PerfEntityMetricCSV entity = new PerfEntityMetricCSV();
                entity.setEntity(spec.getEntity());
                entity.value = series.toArray(new PerfMetricSeriesCSV[0]);
                result.add(entity);
            }
        }
        return result.toArray(new PerfEntityMetricBase[0]);
    }

    private static ElementDescription description(String key) {
        ElementDescription description = new ElementDescription();
        description.setKey(key);
        return description;
    }
}
