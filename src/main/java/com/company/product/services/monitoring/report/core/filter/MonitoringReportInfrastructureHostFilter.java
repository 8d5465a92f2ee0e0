/*
 * Filter constants for host allocation columns under BasicFilter, each tied to one field string. A
 * read-only map built once at class load turns a field name back into its constant, getSubField is
 * always null, and castValue returns its input unchanged.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportInfrastructureHostFilter implements BasicFilter {
    HOSTNAME("hostName"),
    VCNAME("vcName"),
    CPUCORES("cpuCores"),
    COUNTVMS("countVMs"),
    COUNTCPUS("countCpus"),
    CPUPERCORES("cpuPerCores"),
    CPUPERVMS("cpuPerVMs");

    private static Map<String, MonitoringReportInfrastructureHostFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportInfrastructureHostFilter>();

    private String field;

    static {
        for(MonitoringReportInfrastructureHostFilter f : values()) {
            LOOKUP_MAP.put(f.getField(), f);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private MonitoringReportInfrastructureHostFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    /**
     * Returns null for any string not among the seven field names, for example "cpuCore" or
     * "HostName", so callers must handle a missing filter.
     */
    public static MonitoringReportInfrastructureHostFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String value) {
        return value;
    }
}
