/*
 * Maps datastore column names to filter constants for the BasicFilter contract. Each constant
 * holds one field string, a static table resolves a string back to its constant, and castValue
 * leaves values as strings.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportDatastoreFilter implements BasicFilter {
    DATASTORENAME("datastoreName"),
    CAPACITY("capacity"),
    FREESPACE("freeSpace"),
    USEDSPACE("usedSpace"),
    COUNTVMS("countVMs");

    private static Map<String, MonitoringReportDatastoreFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportDatastoreFilter>();

    private String field;

    static {
        for(MonitoringReportDatastoreFilter f : values()) {
            LOOKUP_MAP.put(f.getField(), f);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private MonitoringReportDatastoreFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    public static MonitoringReportDatastoreFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String value) {
        return value;
    }
}
