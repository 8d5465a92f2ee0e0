/*
 * Chainable response holding three boxed Long values, each null until set.
 */
package com.company.product.services.monitoring.metric.core.call;

public class MonitoringDonutChartResponse {
    /**
     * No relation among the three values is enforced; for example, they need not sum to any total.
     */
    private Long value;
    private Long value1;
    private Long value2;

    public Long getValue() {
        return value;
    }

    public Long getValue1() {
        return value1;
    }

    public Long getValue2() {
        return value2;
    }

    public MonitoringDonutChartResponse setValue(Long value) {
        this.value = value;
        return this;
    }

    public MonitoringDonutChartResponse setValue1(Long value1) {
        this.value1 = value1;
        return this;
    }

    public MonitoringDonutChartResponse setValue2(Long value2) {
        this.value2 = value2;
        return this;
    }
}
