/*
 * Pairs a list of MonitoringReportVCenterServerDto items with an int total. The constructor sets
 * both, and the chaining setters can replace either later.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;

import java.util.List;

/**
 * Monitoring Report vCenter Server response
 *
 */
public class MonitoringReportVCenterServerResponse {
    private List<MonitoringReportVCenterServerDto> items;
    private int total;

    /**
     * Total is not computed from the list, so a list of 5 entries may carry a total of 0 or of
     * 500. The list reference is kept as passed, including null.
     */
    public MonitoringReportVCenterServerResponse(List<MonitoringReportVCenterServerDto> items, int total) {
        this.items = items;
        this.total = total;
    }

    public List<MonitoringReportVCenterServerDto> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public MonitoringReportVCenterServerResponse setItems(List<MonitoringReportVCenterServerDto> items) {
        this.items = items;
        return this;
    }

    public MonitoringReportVCenterServerResponse setTotal(int total) {
        this.total = total;
        return this;
    }
}
