/*
 * Pairs a list of MonitoringReportHostAllocationDto items with an int total. The constructor sets
 * both, and the chaining setters can replace either later.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;

import java.util.List;

/**
 * Monitoring Report Host Allocation response
 *
 */
public class MonitoringReportHostAllocationResponse {
    private List<MonitoringReportHostAllocationDto> items;
    private int total;

    /**
     * Nothing ties total to items.size(), so a list of 10 entries can be built with a total of
     * 250. The list reference is stored without copying.
     */
    public MonitoringReportHostAllocationResponse(List<MonitoringReportHostAllocationDto> items, int total) {
        this.items = items;
        this.total = total;
    }

    public List<MonitoringReportHostAllocationDto> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public MonitoringReportHostAllocationResponse setItems(List<MonitoringReportHostAllocationDto> items) {
        this.items = items;
        return this;
    }

    public MonitoringReportHostAllocationResponse setTotal(int total) {
        this.total = total;
        return this;
    }
}
