/*
 * Chainable response holding two boxed Long values that start null and are stored as given.
 */
package com.company.product.services.monitoring.metric.core.call;

public class HorizontalBarChartResponse {
    private Long value;
    /**
     * Boxed, so null stays distinguishable from 0.
     */
    private Long value1;

    public Long getValue() {
        return value;
    }

    public Long getValue1() {
        return value1;
    }

    public HorizontalBarChartResponse setValue(Long value) {
        this.value = value;
        return this;
    }

    public HorizontalBarChartResponse setValue1(Long value1) {
        this.value1 = value1;
        return this;
    }
}
