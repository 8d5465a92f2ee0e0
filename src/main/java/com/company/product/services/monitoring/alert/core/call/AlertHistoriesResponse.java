/*
 * Pairs a list of alert history DTOs with a total count set by the caller. No code ties the total
 * to the list size, so the two can differ.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;

import java.util.List;

/**
 * Response with the monitoring alert history.
 *
 */
public class AlertHistoriesResponse {
    private List<AlertHistoryDto> items;
    private int total;

    public AlertHistoriesResponse(List<AlertHistoryDto> items, int total) {
        // The list reference is kept as passed, not copied.
        this.items = items;
        this.total = total;
    }

    public List<AlertHistoryDto> getItems() { return items; }

    public int getTotal() { return total; }

    public AlertHistoriesResponse setItems(List<AlertHistoryDto> items) {
        this.items = items;
        return this;
    }

    public AlertHistoriesResponse setTotal(int total) {
        this.total = total;
        return this;
    }
}
