/*
 * Pairs a list of MonitoringReportDto items with an int total. Both come from the constructor, and
 * each has a setter that returns this.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;

import java.util.List;

/**
 * Monitoring Reports response
 *
 */
public class MonitoringReportsResponse {
    private List<MonitoringReportDto> items;
    private int total;

    /**
     * Total is independent of items.size(). The constructor stores each argument as passed and
     * does not copy the list.
     */
    public MonitoringReportsResponse(List<MonitoringReportDto> items, int total) {
        this.items = items;
        this.total = total;
    }

    public List<MonitoringReportDto> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public MonitoringReportsResponse setItems(List<MonitoringReportDto> items) {
        this.items = items;
        return this;
    }

    public MonitoringReportsResponse setTotal(int total) {
        this.total = total;
        return this;
    }
}
