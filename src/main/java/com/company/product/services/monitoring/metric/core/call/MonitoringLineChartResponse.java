/*
 * Chainable response for a line chart, holding a list of Double values, a list of Long values, a
 * list of joda DateTime points and a not-enough-data flag. The lists start empty, so a fresh
 * response has zero points rather than null lists.
 */
package com.company.product.services.monitoring.metric.core.call;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MonitoringLineChartResponse {
    /**
     * Initial capacity 1 only sizes the backing array; the list still grows as needed.
     */
    private List<Double> values = new ArrayList<>(1);
    private List<Long> value1s = new ArrayList<>(1);
    private List<DateTime> dateTimes = new ArrayList<>(1);
    /**
     * Primitive, so it reads false until set.
     */
    private boolean notEnoughData;

    public List<Double> getValues() {
        return values;
    }

    /**
     * Replaces the list reference rather than copying, so passing null makes getValues return
     * null.
     */
    public MonitoringLineChartResponse setValues(List<Double> values) {
        this.values = values;
        return this;
    }

    public List<Long> getValue1s() {
        return value1s;
    }

    public MonitoringLineChartResponse setValue1s(List<Long> value1s) {
        this.value1s = value1s;
        return this;
    }

    public List<DateTime> getDateTimes() {
        return dateTimes;
    }

    public MonitoringLineChartResponse setDateTimes(List<DateTime> dateTimes) {
        this.dateTimes = dateTimes;
        return this;
    }

    public boolean isNotEnoughData() {
        return notEnoughData;
    }

    public MonitoringLineChartResponse setNotEnoughData(boolean notEnoughData) {
        this.notEnoughData = notEnoughData;
        return this;
    }

    @Override
    public String toString() {
        // Prints under the label MonitoringLineChartDto rather than the class name, so log
        // searches must use that label.
        return "MonitoringLineChartDto{" +
                "values=" + values +
                ", value1s=" + value1s +
                ", dateTimes=" + dateTimes +
                ", notEnoughData=" + notEnoughData +
                '}';
    }
}
