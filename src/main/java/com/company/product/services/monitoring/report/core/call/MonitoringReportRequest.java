/*
 * Describes one monitoring report query: a DataFilter, two flags, an HvType and a report vid, all
 * filled in through setters that return this for chaining.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.ui.api.filter.DataFilter;

/**
 * Request for Monitoring Report {@link com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport}
 *
 */
public class MonitoringReportRequest {
    private DataFilter filter;
    /**
     * loadTotalCount and isSearchByFilter are primitive booleans, so they default to false until
     * set. The other fields default to null.
     */
    private boolean loadTotalCount;
    private boolean isSearchByFilter;
    private HvType hvType;
    private String reportVid;

    public DataFilter getFilter() {
        return filter;
    }

    public boolean isLoadTotalCount() {
        return loadTotalCount;
    }

    /**
     * This is read through isSearchByFilter(), so the bean property name is searchByFilter while
     * the field keeps the is prefix.
     */
    public boolean isSearchByFilter() {
        return isSearchByFilter;
    }

    public HvType getHvType() {
        return hvType;
    }

    public String getReportVid() {
        return reportVid;
    }

    public MonitoringReportRequest setFilter(DataFilter filter) {
        this.filter = filter;
        return this;
    }

    public MonitoringReportRequest setLoadTotalCount(boolean loadTotalCount) {
        this.loadTotalCount = loadTotalCount;
        return this;
    }

    /**
     * The parameter has the same name as the field, so this. is needed to assign the field rather
     * than the parameter.
     */
    public MonitoringReportRequest setSearchByFilter(boolean isSearchByFilter) {
        this.isSearchByFilter = isSearchByFilter;
        return this;
    }

    public MonitoringReportRequest setHvType(HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringReportRequest setReportVid(String reportVid) {
        this.reportVid = reportVid;
        return this;
    }
}
