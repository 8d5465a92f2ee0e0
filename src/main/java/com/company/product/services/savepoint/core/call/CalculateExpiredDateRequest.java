/*
 * Bundles savepoints keyed by date with day, week, month and year counts and a flag about
 * full-incremental savepoints, as the input to an expiry-date calculation. Each setter returns
 * this, so calls can be chained.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.model.Savepoint;

import java.util.Map;

import org.joda.time.DateTime;

public class CalculateExpiredDateRequest {
    /**
     * The map is kept by reference, not copied, so later changes to the caller's map after
     * setSavepointMap are visible here.
     */
    private Map<DateTime, Savepoint> savepointMap;

    private Integer days;
    private Integer weeks;
    private Integer months;
    private Integer years;
    /**
     * This is a primitive boolean, so it reads false until it is set, unlike the period counts,
     * which stay null when unset.
     */
    private boolean hasFullIncrementalSavepoint;

    public Map<DateTime, Savepoint> getSavepointMap() {
        return savepointMap;
    }

    public CalculateExpiredDateRequest setSavepointMap(Map<DateTime, Savepoint> savepointMap) {
        this.savepointMap = savepointMap;
        return this;
    }

    public Integer getDays() {
        return days;
    }

    public CalculateExpiredDateRequest setDays(Integer days) {
        this.days = days;
        return this;
    }

    public Integer getWeeks() {
        return weeks;
    }

    public CalculateExpiredDateRequest setWeeks(Integer weeks) {
        this.weeks = weeks;
        return this;
    }

    public Integer getMonths() {
        return months;
    }

    public CalculateExpiredDateRequest setMonths(Integer months) {
        this.months = months;
        return this;
    }

    public Integer getYears() {
        return years;
    }

    public CalculateExpiredDateRequest setYears(Integer years) {
        this.years = years;
        return this;
    }

    public boolean isHasFullIncrementalSavepoint() {
        return hasFullIncrementalSavepoint;
    }

    public CalculateExpiredDateRequest setHasFullIncrementalSavepoint(boolean hasFullIncrementalSavepoint) {
        this.hasFullIncrementalSavepoint = hasFullIncrementalSavepoint;
        return this;
    }

    @Override
    public String toString() {
        // The savepoint map is left out of the text, so a logged request shows only the counts and
        // the flag, however many savepoints it holds.
        return "CalculateExpiredDateRequest{, days=" + days +
                ", weeks=" + weeks +
                ", months=" + months +
                ", years=" + years +
                ", hasFullIncrementalSavepoint=" + hasFullIncrementalSavepoint +
                '}';
    }
}
