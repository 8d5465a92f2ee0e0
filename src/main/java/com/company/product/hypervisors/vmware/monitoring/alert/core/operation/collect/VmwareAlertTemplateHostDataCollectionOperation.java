/*
 * Reads the values that alert rules are judged on, for a list of managed objects of one type. Each
 * metric is read either as a performance average over SAMPLE_PERIOD through the monitoring DAO, or
 * as a property through the property collector. toValue turns property values into the text the
 * rule evaluators parse. The values are merged per object into a map keyed by metric enum name,
 * and only objects that have every value become AlertTemplateCollectedDataDto entries.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Collects, for a host alert template, the current values of the metrics its rules use on each watched host. The
 * datastore and machine collections reuse the same reading with their own kind of object.
 */
@Component
public class VmwareAlertTemplateHostDataCollectionOperation {

    /**
     * The period the performance values are averaged over, in seconds.
     */
    private static final int SAMPLE_PERIOD = 300;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareMonitoringDao vmwareMonitoringDao;

    public List<AlertTemplateCollectedDataDto> collect(VmwareAlertTemplateDataCollectionRequest request) {
        // Hosts need no extra metrics, and each one is built from its managed object id with the
        // host factory.
        return collect(request, VmwareConstants.EXTERNAL_HOST, Collections.emptyList(), VmwareUtils::createHostSystem);
    }

    /**
     * One value set per object, keyed by metric name, holding every metric asked for and the extra ones; an object
     * that lacks a value is left out, so its rules are not judged on missing data.
     */
    List<AlertTemplateCollectedDataDto> collect(VmwareAlertTemplateDataCollectionRequest request, String morType,
            List<VmwareMntConstants.METRIC> extraMetrics, BiFunction<String, com.vmware.vim25.mo.ServiceInstance, ? extends ManagedObject> handle) {
        // A set, so a metric that is asked for twice, or is both asked for and added as an extra,
        // counts once in the completeness check below. Insertion order is kept.
        Set<VmwareMntConstants.METRIC> metrics = new LinkedHashSet<>(request.getCounterTypes());
        metrics.addAll(extraMetrics);
        List<VmwareMntConstants.METRIC> performanceMetrics = new ArrayList<>();
        List<VmwareMntConstants.METRIC> propertyMetrics = new ArrayList<>();
        for (VmwareMntConstants.METRIC metric : metrics) {
            (VmwareMntConstants.METRIC_TYPE.PERFORMANCE_MANAGER == metric.getMetricType() ? performanceMetrics : propertyMetrics).add(metric);
        }
        // Duplicate ids are dropped, keeping the first occurrence, so each object yields at most
        // one result and keeps a single index.
        List<String> morIds = new ArrayList<>(new LinkedHashSet<>(request.getMorIdList()));
        // Stays empty when no performance metric is needed, so the lookups below return null and
        // add nothing.
        Map<String, Map<VmwareMntConstants.METRIC, Double>> performance = Collections.emptyMap();
        if (!performanceMetrics.isEmpty()) {
            PerformanceManager perfMgr = request.getSi().getPerformanceManager();
            performance = vmwareMonitoringDao.queryAverages(perfMgr, VmwareMonitoringUtils.buildCountersIdMap(perfMgr), morIds, morType,
                    performanceMetrics, SAMPLE_PERIOD);
        }
        // An empty array when no property is needed, and the index check below then skips every
        // property read.
        Hashtable[] properties = new Hashtable[0];
        if (!propertyMetrics.isEmpty()) {
            ManagedObject[] objects = new ManagedObject[morIds.size()];
            for (int i = 0; i < morIds.size(); i++) {
                objects[i] = handle.apply(morIds.get(i), request.getSi());
            }
            // Several metrics may name the same property path, so each path is fetched only once.
            // The loop below pairs properties[i] with morIds.get(i), so it relies on one table per
            // object, in the order the objects were passed.
            properties = PropertyCollectorUtil.retrieveProperties(objects, morType,
                    propertyMetrics.stream().map(VmwareMntConstants.METRIC::getMetricName).distinct().toArray(String[]::new));
        }

        List<AlertTemplateCollectedDataDto> result = new ArrayList<>();
        for (int i = 0; i < morIds.size(); i++) {
            String morId = morIds.get(i);
            Map<String, String> values = new HashMap<>();
            Map<VmwareMntConstants.METRIC, Double> objectPerformance = performance.get(morId);
            for (VmwareMntConstants.METRIC metric : performanceMetrics) {
                // A missing or null average leaves the metric out of the map rather than writing a
                // placeholder.
                if (objectPerformance != null && objectPerformance.get(metric) != null) {
                    values.put(metric.name(), String.valueOf(objectPerformance.get(metric)));
                }
            }
            for (VmwareMntConstants.METRIC metric : propertyMetrics) {
                String value = i < properties.length ? toValue(metric, properties[i].get(metric.getMetricName())) : null;
                if (value != null) {
                    values.put(metric.name(), value);
                }
            }
            // Complete only when every metric in the set has a value. For example, rules on CPU
            // and state with no state read give 1 of 2, so the object is logged and skipped.
            if (values.size() == metrics.size()) {
                // Every result gets the request's start date rather than the time of the read, so
                // one collection run shares a single timestamp. The vid comes from the request's
                // id-to-vid map.
                result.add(new AlertTemplateCollectedDataDto()
                        .setAlertId(request.getAlertTemplateId())
                        .setSourceVid(request.getMapMorIdVid().get(morId))
                        .setDataMapping(values)
                        .setCollectedDate(request.getStartDate()));
            } else {
                alerter.l7info("vmware.monitoring.alert.data.incomplete", request.getMapMorIdVid().get(morId), values.keySet());
            }
        }
        return result;
    }

    /**
     * A property as the rules read it: the snapshot list gives the age of the newest snapshot (ms) or the number of
     * snapshots, the guest disks their free and total space in KB ("free:capacity"), anything else its text.
     */
    static String toValue(VmwareMntConstants.METRIC metric, Object value) {
        // A null property yields null, which leaves the metric unset and so drops the object.
        if (value == null) {
            return null;
        }
        if (value instanceof VirtualMachineSnapshotTree[]) {
            List<VirtualMachineSnapshotTree> snapshots = new ArrayList<>();
            // Flattened depth first with each parent before its children, so nested snapshots are
            // counted too.
            flatten((VirtualMachineSnapshotTree[]) value, snapshots);
            if (VmwareMntConstants.METRIC.VM_NUMBER_OF_SNAPSHOT == metric) {
                return String.valueOf(snapshots.size());
            }
            if (VmwareMntConstants.METRIC.VM_LATEST_SNAPSHOT_AGE == metric) {
                // Age is now minus the newest creation time: a snapshot made 3600000 ms ago gives
                // 3600000. When no snapshot has a creation time, newest stays 0 and the result is
                // null.
                long newest = 0;
                for (VirtualMachineSnapshotTree snapshot : snapshots) {
                    if (snapshot.getCreateTime() != null) {
                        newest = Math.max(newest, snapshot.getCreateTime().toGregorianCalendar().getTimeInMillis());
                    }
                }
                return newest == 0 ? null : String.valueOf(DatetimeUtils.getCurrentDatetime().getMillis() - newest);
            }
            // Any other metric handed a snapshot array has no reading.
            return null;
        }
        if (value instanceof GuestDiskInfo[]) {
            long free = 0;
            long capacity = 0;
            for (GuestDiskInfo disk : (GuestDiskInfo[]) value) {
                // Sums over all guest disks. The sizes are in bytes and become whole KB by integer
                // division, so 5242880 free of 10485760 gives "5120:10240".
                free += disk.getFreeSpace();
                capacity += disk.getCapacity();
            }
            // No disks, or a total capacity of 0, gives null, so the percentage rule never divides
            // by 0.
            return capacity == 0 ? null : free / 1024 + ":" + capacity / 1024;
        }
        // Enums give their constant name, and other values give their string form.
        return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    /**
     * The recursion stops at a null child list, so a leaf snapshot needs no special case.
     */
    private static void flatten(VirtualMachineSnapshotTree[] nodes, List<VirtualMachineSnapshotTree> into) {
        if (nodes != null) {
            for (VirtualMachineSnapshotTree node : nodes) {
                into.add(node);
                flatten(node.getChildSnapshotList(), into);
            }
        }
    }
}
