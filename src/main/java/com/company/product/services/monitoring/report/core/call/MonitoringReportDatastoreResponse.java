/*
 * Pairs a list of MonitoringReportDatastoreDto items with an int total. The constructor sets both,
 * and the setters can change either afterward while returning this for chaining.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;

import java.util.List;

/**
 * Monitoring Report Datastore response
 *
 */
public class MonitoringReportDatastoreResponse {
    private List<MonitoringReportDatastoreDto> items;
    private int total;

    /**
     * Total is taken as given rather than computed from items.size(), so a list of 3 items can
     * carry a total of 40. A null list stays null.
     */
    public MonitoringReportDatastoreResponse(List<MonitoringReportDatastoreDto> items, int total) {
        this.items = items;
        this.total = total;
    }

    public List<MonitoringReportDatastoreDto> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public MonitoringReportDatastoreResponse setItems(List<MonitoringReportDatastoreDto> items) {
        this.items = items;
        return this;
    }

    public MonitoringReportDatastoreResponse setTotal(int total) {
        this.total = total;
        return this;
    }

}
