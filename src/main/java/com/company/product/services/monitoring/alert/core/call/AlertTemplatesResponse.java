/*
 * Pairs a list of alert template DTOs with a total count set by the caller. No code ties the total
 * to the list size, so the two can differ.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;

import java.util.List;

/**
 * Get alert templates response.
 *
 */
public class AlertTemplatesResponse {
    private List<AlertTemplateDto> items;
    private int total;

    public AlertTemplatesResponse(List<AlertTemplateDto> items, int total) {
        // The list reference is kept as passed, not copied.
        this.items = items;
        this.total = total;
    }

    public List<AlertTemplateDto> getItems() { return items; }
    public int getTotal() { return total; }

    public AlertTemplatesResponse setItems(List<AlertTemplateDto> items) {
        this.items = items;
        return this;
    }

    public AlertTemplatesResponse setTotal(int total) {
        this.total = total;
        return this;
    }
}
