/*
 * Groups the enums the VMware monitoring code shares: kinds of managed object, the source a metric
 * is read from, the metrics themselves, alert severities and percent steps, alert kinds per object
 * kind, and date filter ranges. Only METRIC carries data. Each of its constants pairs a
 * METRIC_TYPE with a name string. PERFORMANCE_MANAGER names have the three-part form
 * group.counter.ROLLUP, and PROPERTY_COLLECTOR names are dotted property paths.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

/**
 * Constant for monitoring subsystem
 */
public class VmwareMntConstants {

    /**
     * The types of managed objects (just short names for simple work)
     */
    public enum ITEM_TYPE {
        HOST,
        VM,
        DATASTORE
    }

    /**
     * Way for get metric
     */
    public enum METRIC_TYPE {
        /**
         * NONE is never used as the source of any METRIC constant below; every metric is either
         * PERFORMANCE_MANAGER or PROPERTY_COLLECTOR.
         */
        NONE,
        PERFORMANCE_MANAGER, // metric must be get from PerformanceManager
        PROPERTY_COLLECTOR   // metric must be get from PropertyCollector
    }

    /**
     * Metric types
     */
    public enum METRIC {

        //HOST metrics
        HOST_AVERAGE_MEMORY_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.usage.AVERAGE"),
        /**
         * The rollup part of this name string is SUMMATION, not AVERAGE, so the constant name and
         * the counter key differ.
         */
        HOST_AVERAGE_CPU_READY(METRIC_TYPE.PERFORMANCE_MANAGER, "cpu.ready.SUMMATION"),
        HOST_AVERAGE_MEMORY_SWAP_USED(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.swapused.AVERAGE"),
        HOST_AVERAGE_CPU_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "cpu.usage.AVERAGE"),
        /**
         * The rollup part here is NONE rather than AVERAGE.
         */
        HOST_AVERAGE_MEMORY_BALLOON(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.vmmemctl.NONE"),
        /**
         * Both "MAXIMUM" latency constants map to AVERAGE rollups; use the name string, not the
         * constant name, to see what is read.
         */
        HOST_DATASTORE_MAXIMUM_READ_LATENCY(METRIC_TYPE.PERFORMANCE_MANAGER, "datastore.totalReadLatency.AVERAGE"),
        HOST_DATASTORE_MAXIMUM_WRITE_LATENCY(METRIC_TYPE.PERFORMANCE_MANAGER, "datastore.totalWriteLatency.AVERAGE"),
        HOST_DATASTORE_READ_RATE(METRIC_TYPE.PERFORMANCE_MANAGER, "disk.read.AVERAGE"),
        HOST_DATASTORE_WRITE_RATE(METRIC_TYPE.PERFORMANCE_MANAGER, "disk.write.AVERAGE"),
        HOST_NETWORK_TRANSMIT_RATE(METRIC_TYPE.PERFORMANCE_MANAGER, "net.transmitted.AVERAGE"),
        /**
         * This is a property path, not a three-part counter key, which fits its PROPERTY_COLLECTOR
         * type.
         */
        HOST_STATE(METRIC_TYPE.PROPERTY_COLLECTOR, "runtime.connectionState"),
        /**
         * "AVERAGE_HIGHEST" maps to a LATEST rollup of maxTotalLatency.
         */
        HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY(METRIC_TYPE.PERFORMANCE_MANAGER, "datastore.maxTotalLatency.LATEST"),
        HOST_CPU_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "cpu.usagemhz.AVERAGE"),
        HOST_CPU_TOTAL_CAPACITY(METRIC_TYPE.PERFORMANCE_MANAGER, "cpu.totalCapacity.AVERAGE"),
        HOST_MEMORY_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.consumed.AVERAGE"),
        HOST_MEMORY_TOTAL_CAPACITY(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.totalCapacity.AVERAGE"),
        // VM metrics
        VM_AVERAGE_CPU_READY(METRIC_TYPE.PERFORMANCE_MANAGER, "cpu.ready.SUMMATION"),
        /**
         * VM constants reuse the same name strings as the host ones, so a name string alone does
         * not tell which METRIC or object kind it belongs to.
         */
        VM_AVERAGE_CPU_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "cpu.usage.AVERAGE"),
        VM_AVERAGE_MEMORY_BALLOON(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.vmmemctl.NONE"),
        VM_AVERAGE_MEMORY_SWAPPED(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.swapped.AVERAGE"),
        VM_AVERAGE_MEMORY_USAGE(METRIC_TYPE.PERFORMANCE_MANAGER, "mem.usage.AVERAGE"),
        VM_GUEST_DISK_FREE_SPACE(METRIC_TYPE.PROPERTY_COLLECTOR, "guest.disk"),
        /**
         * Three constants (age, size, count of snapshots) share the one property path
         * snapshot.rootSnapshotList, so a lookup by name string is ambiguous here.
         */
        VM_LATEST_SNAPSHOT_AGE(METRIC_TYPE.PROPERTY_COLLECTOR, "snapshot.rootSnapshotList"),
        VM_LATEST_SNAPSHOT_SIZE(METRIC_TYPE.PROPERTY_COLLECTOR, "snapshot.rootSnapshotList"),
        VM_NUMBER_OF_SNAPSHOT(METRIC_TYPE.PROPERTY_COLLECTOR, "snapshot.rootSnapshotList"),
        VM_DATASTORE_READ_RATE(METRIC_TYPE.PERFORMANCE_MANAGER, "disk.read.AVERAGE"),
        VM_DATASTORE_WRITE_RATE(METRIC_TYPE.PERFORMANCE_MANAGER, "disk.write.AVERAGE"),
        VM_NETWORK_TRANSMIT_RATE(METRIC_TYPE.PERFORMANCE_MANAGER, "net.transmitted.AVERAGE"),
        VM_STATE(METRIC_TYPE.PROPERTY_COLLECTOR, "runtime.connectionState"),
        VM_NUM_CPU(METRIC_TYPE.PROPERTY_COLLECTOR, "summary.config.numCpu"),
        VM_MEMORY_SIZE(METRIC_TYPE.PROPERTY_COLLECTOR, "summary.config.memorySizeMB"),  // in MB
        VM_GUEST_MEMORY_USAGE_SPACE(METRIC_TYPE.PROPERTY_COLLECTOR, "summary.quickStats.guestMemoryUsage"),  // in MB
        // Datastore metrics
        DS_FREE_SPACE(METRIC_TYPE.PROPERTY_COLLECTOR, "summary.freeSpace"),
        /**
         * The only unit notes in this enum are on the two MB values above; units for the other
         * metrics are not stated.
         */
        DS_STATE(METRIC_TYPE.PROPERTY_COLLECTOR, "summary.accessible"),
        DS_PROVISIONED_RATE(METRIC_TYPE.PERFORMANCE_MANAGER, "disk.provisioned.LATEST"),
        DS_CAPACITY(METRIC_TYPE.PROPERTY_COLLECTOR, "summary.capacity"),
        /**
         * DS_FREE_SPACE and DS_INFO_FREESPACE read free space from two different property paths,
         * summary.freeSpace and info.freeSpace.
         */
        DS_INFO_FREESPACE(METRIC_TYPE.PROPERTY_COLLECTOR, "info.freeSpace");

        // fields
        private METRIC_TYPE metricType;
        private String metricName;

        /**
         * Constructor
         *
         * @param metricType metric type
         * @param metricName metric name
         */
        METRIC(METRIC_TYPE metricType, String metricName) {
            this.metricType = metricType;
            this.metricName = metricName;
        }

        /**
         * Get metric type
         * @return metric type
         */
        public METRIC_TYPE getMetricType() {
            return metricType;
        }

        /**
         * Get metric name
         * @return metric name
         */
        public String getMetricName() {
            return metricName;
        }
    }

    /**
     * Severity alert types
     */
    public enum ALERT_SEVERITY {
        CAUTION,
        ERROR,
        CRITICAL
    }

    /**
     * Alert percent
     */
    public enum ALERT_PERCENT {
        /**
         * Ten steps of ten, so a step's ordinal is its value divided by ten minus one; for
         * example, FORTY has ordinal 3.
         */
        TEN,
        TWENTY,
        THIRTY,
        FORTY,
        FIFTY,
        SIXTY,
        SEVENTY,
        EIGHTY,
        NINETY,
        HUNDRED
    }

    /**
     * Hypervisors alerts
     */
    public enum ALERT {
        // Host alert
        HOST_AVAILABLE_MEMORY,
        /**
         * Alerts are grouped by object kind like METRIC, but they are not one-to-one with it:
         * VM_POSSIBLE_RANSOMWARE_ACTIVITIES has no METRIC of the same name, and DS_FREE_SPACE
         * exists in both enums, so references need the enum qualifier.
         */
        HOST_CONNECTION_FAILURE,
        HOST_CPU_READY,
        HOST_CPU_USAGE,
        HOST_SWAP_MEMORY,
        // VM alert
        VM_POSSIBLE_RANSOMWARE_ACTIVITIES,
        VM_CPU_USAGE,
        VM_GUEST_DISK_SPACE,
        VM_HIGH_BALLOON_MEMORY_UTIL,
        VM_LATEST_SNAPSHOT_AGE,
        VM_LATEST_SNAPSHOT_SIZE,
        VM_TOO_MANY_SNAPSHOT,
        VM_MEMORY_SWAP_USAGE,
        VM_TOTAL_DISK_LATENCY,
        VM_CONNECTION_FAILURE,
        // DS alert
        DS_FREE_SPACE,
        DS_INACCESSIBLE,
        DS_OVER_ALLOCATED,
        DS_READ_LATENCY,
        DS_WRITE_LATENCY,
        DS_CONNECTION_FAILURE
    }

    /**
     * date filter constants
     */
    public enum MONITORING_DATE_FILTER {
        /**
         * HOUR through YEAR name fixed ranges, while CUSTOM has no range attached in this enum.
         */
        HOUR,
        DAY,
        WEEK,
        MONTH,
        YEAR,
        CUSTOM
    }
}
