/*
 * Filter constants for vCenter server columns under BasicFilter. Each of the eight constants
 * carries one field string, and a lookup map filled once in the static block turns field strings
 * back into constants. getByValue, getSubField and castValue make up the filtering contract.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportVCenterServerFilter implements BasicFilter {
    VCNAME("vcName"),
    COUNTDATACENTERS("countDataCenters"),
    COUNTCLUSTERS("countClusters"),
    COUNTVMS("countVMs"),
    COUNTHOSTS("countHosts"),
    CPUGHZ("cpuGHz"),
    MEMORYGB("memoryGB"),
    CAPACITYTB("capacityTB");

    private static Map<String, MonitoringReportVCenterServerFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportVCenterServerFilter>();

    private String field;

    static {
        for(MonitoringReportVCenterServerFilter f : values()) {
            LOOKUP_MAP.put(f.getField(), f);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private MonitoringReportVCenterServerFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    public static MonitoringReportVCenterServerFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    /**
     * Values are passed through as given, so even the cpuGHz, memoryGB and capacityTB filters
     * receive the raw string text.
     */
    @Override
    public Object castValue(String value) {
        return value;
    }
}
