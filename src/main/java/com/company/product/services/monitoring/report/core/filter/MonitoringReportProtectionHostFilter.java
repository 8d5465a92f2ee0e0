/*
 * Filter constants for protection host columns under BasicFilter, each pairing a constant with a
 * field string that a static map resolves back to the constant. No sub-field is used, and filter
 * values stay strings.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportProtectionHostFilter implements BasicFilter {
    NAME("vmName"),
    HOSTNAME("hostName"),
    LICENSED("licensed"),
    INVOLVEBACKUPJOB("licensed");

    private static Map<String, MonitoringReportProtectionHostFilter> LOOKUP_MAP = new HashMap<>();

    private String field;

    static {
        for(MonitoringReportProtectionHostFilter f : values()) {
            LOOKUP_MAP.put(f.getField(), f);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private MonitoringReportProtectionHostFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    public static MonitoringReportProtectionHostFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    /**
     * Returns the raw string with no parsing, so a value for the licensed column reaches the
     * filter as text, not as a Boolean.
     */
    @Override
    public Object castValue(String value) {
        return value;
    }
}
