/*
 * Holds a total identity score together with the map of matched attribute names to the weights
 * that produced it.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import java.util.Map;

public class IdentityPointsCalculationResponse {
    private int points;
    private Map<String, Integer> values;

    public IdentityPointsCalculationResponse(int points, Map<String, Integer> values) {
        this.points = points;
        // The map is stored as passed and not copied, so getValues returns that same instance and
        // any change to it shows here.
        this.values = values;
    }

    public int getPoints() {
        return points;
    }

    public Map<String, Integer> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "IdentityPointsCalculationResponse{" +
                "points=" + points +
                ", values=" + values +
                '}';
    }
}
