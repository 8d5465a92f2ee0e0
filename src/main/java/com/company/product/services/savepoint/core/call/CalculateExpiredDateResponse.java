/*
 * Holds the result of an expiry calculation: a map from dates to expiry dates, set once at
 * construction and returned as stored.
 */
package com.company.product.services.savepoint.core.call;

import java.util.Map;

import org.joda.time.DateTime;

public class CalculateExpiredDateResponse {
    private Map<DateTime, DateTime> expiredMap;

    public CalculateExpiredDateResponse(Map<DateTime, DateTime> expiredMap) {
        this.expiredMap = expiredMap;
    }

    public Map<DateTime, DateTime> getExpiredMap() {
        return expiredMap;
    }
}
