/*
 * Holds one collected monitoring sample as a mutable bean whose setters return the same instance,
 * so a sample can be built in one chained expression. Every field uses a boxed type, so any value
 * that was never set reads back as null rather than as zero or false.
 */
package com.company.product.services.monitoring.metric.core.model;

import org.joda.time.DateTime;

public class MonitoringCollectedDataDto {
    private Long id;
    private Integer aggregateCounter;
    private DateTime collectedDate;
    private Boolean aggregated;
    private Double value;
    private Long value1;
    private Long value2;
    private Boolean available;

    public Long getId() {
        return id;
    }

    public MonitoringCollectedDataDto setId(Long id) {
        this.id = id;
        return this;
    }

    public Integer getAggregateCounter() {
        return aggregateCounter;
    }

    public MonitoringCollectedDataDto setAggregateCounter(Integer aggregateCounter) {
        this.aggregateCounter = aggregateCounter;
        return this;
    }

    public DateTime getCollectedDate() {
        return collectedDate;
    }

    public MonitoringCollectedDataDto setCollectedDate(DateTime collectedDate) {
        this.collectedDate = collectedDate;
        return this;
    }

    public Boolean getAggregated() {
        return aggregated;
    }

    public MonitoringCollectedDataDto setAggregated(Boolean aggregated) {
        this.aggregated = aggregated;
        return this;
    }

    public Double getValue() {
        return value;
    }

    public MonitoringCollectedDataDto setValue(Double value) {
        this.value = value;
        return this;
    }

    public Long getValue1() {
        return value1;
    }

    public MonitoringCollectedDataDto setValue1(Long value1) {
        this.value1 = value1;
        return this;
    }

    public Long getValue2() {
        return value2;
    }

    public MonitoringCollectedDataDto setValue2(Long value2) {
        this.value2 = value2;
        return this;
    }

    /**
     * Although it uses the "is" prefix, this returns the boxed Boolean, so callers that unbox it
     * directly get a NullPointerException when availability was never set.
     */
    public Boolean isAvailable() {
        return available;
    }

    public MonitoringCollectedDataDto setAvailable(Boolean available) {
        this.available = available;
        return this;
    }
}
