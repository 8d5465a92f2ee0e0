/*
 * Chainable response for a radial bar chart: a Double value, two description strings and an
 * availability flag, all boxed or references, so each starts null.
 */
package com.company.product.services.monitoring.metric.core.call;

public class RadialBarChartResponse {
    private Double value;
    private String description;
    private String description1;
    private Boolean available;

    public Double getValue() {
        return value;
    }

    public RadialBarChartResponse setValue(Double value) {
        this.value = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RadialBarChartResponse setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription1() {
        return description1;
    }

    public RadialBarChartResponse setDescription1(String description1) {
        this.description1 = description1;
        return this;
    }

    /**
     * Returns a boxed Boolean that may be null; using it directly in an if statement unboxes it
     * and throws when it was never set.
     */
    public Boolean isAvailable() {
        return available;
    }

    public RadialBarChartResponse setAvailable(Boolean available) {
        this.available = available;
        return this;
    }

    @Override
    public String toString() {
        // Prints under the label RadialBarChartDto. Both descriptions and available are quoted, so
        // a null one prints as 'null'.
        return "RadialBarChartDto{" +
                "value=" + value +
                ", description='" + description + '\'' +
                ", description1='" + description1 + '\'' +
                ", available='" + available + '\'' +
                '}';
    }
}
