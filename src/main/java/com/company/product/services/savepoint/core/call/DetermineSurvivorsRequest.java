/*
 * Collects the inputs for deciding which candidate savepoints survive retention: the candidates
 * keyed by date, a time zone id, a total cap, per-period and immutable keep counts, a target item,
 * tape and incremental flags, and a date from which retention applies. It repeats the count fields
 * of the policy request and adds the candidate map and context about the target. Each setter
 * returns this, so a request is built with chained calls and read back through the getters.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.Map;

import org.joda.time.DateTime;

public class DetermineSurvivorsRequest {
    private String targetTimezoneId;
    /**
     * The map is kept by reference, not copied, so later changes to the caller's map show through
     * getCandidates.
     */
    private Map<DateTime, Savepoint> candidates;
    /**
     * The count limits are boxed Integers and stay null when unset, so a reader can tell an unset
     * limit from an explicit zero.
     */
    private Integer maxSavepointCount;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
    private Integer keepImmutableCount;
    /**
     * Both boolean flags are primitives and stay false until their setters are called.
     */
    private boolean hasIncrementalSavepointType;
    /**
     * Any Identifiable can be stored, and this class neither reads nor checks it.
     */
    private Identifiable targetItem;
    private boolean backupToTape;
    /**
     * This date starts as null when not set, and nothing here checks how it relates to the
     * candidate dates.
     */
    private DateTime applyRetentionFrom;

    public String getTargetTimezoneId() {
        return targetTimezoneId;
    }

    public DetermineSurvivorsRequest setTargetTimezoneId(String targetTimezoneId) {
        this.targetTimezoneId = targetTimezoneId;
        return this;
    }

    public Map<DateTime, Savepoint> getCandidates() {
        return candidates;
    }

    public DetermineSurvivorsRequest setCandidates(Map<DateTime, Savepoint> candidates) {
        this.candidates = candidates;
        return this;
    }

    public Integer getMaxSavepointCount() {
        return maxSavepointCount;
    }

    public DetermineSurvivorsRequest setMaxSavepointCount(Integer maxSavepointCount) {
        this.maxSavepointCount = maxSavepointCount;
        return this;
    }

    public Integer getKeepDayCount() {
        return keepDayCount;
    }

    public DetermineSurvivorsRequest setKeepDayCount(Integer keepDayCount) {
        this.keepDayCount = keepDayCount;
        return this;
    }

    public Integer getKeepWeekCount() {
        return keepWeekCount;
    }

    public DetermineSurvivorsRequest setKeepWeekCount(Integer keepWeekCount) {
        this.keepWeekCount = keepWeekCount;
        return this;
    }

    public Integer getKeepMonthCount() {
        return keepMonthCount;
    }

    public DetermineSurvivorsRequest setKeepMonthCount(Integer keepMonthCount) {
        this.keepMonthCount = keepMonthCount;
        return this;
    }

    public Integer getKeepYearCount() {
        return keepYearCount;
    }

    public DetermineSurvivorsRequest setKeepYearCount(Integer keepYearCount) {
        this.keepYearCount = keepYearCount;
        return this;
    }

    public Integer getKeepImmutableCount() {
        return keepImmutableCount;
    }

    public DetermineSurvivorsRequest setKeepImmutableCount(Integer keepImmutableCount) {
        this.keepImmutableCount = keepImmutableCount;
        return this;
    }

    public boolean isHasIncrementalSavepointType() {
        return hasIncrementalSavepointType;
    }

    public DetermineSurvivorsRequest setHasIncrementalSavepointType(boolean hasIncrementalSavepointType) {
        this.hasIncrementalSavepointType = hasIncrementalSavepointType;
        return this;
    }

    public Identifiable getTargetItem() {
        return targetItem;
    }

    public DetermineSurvivorsRequest setTargetItem(Identifiable targetItem) {
        this.targetItem = targetItem;
        return this;
    }

    public boolean isBackupToTape() {
        return backupToTape;
    }

    public DetermineSurvivorsRequest setBackupToTape(boolean backupToTape) {
        this.backupToTape = backupToTape;
        return this;
    }

    public DateTime getApplyRetentionFrom() {
        return applyRetentionFrom;
    }

    public DetermineSurvivorsRequest setApplyRetentionFrom(DateTime applyRetentionFrom) {
        this.applyRetentionFrom = applyRetentionFrom;
        return this;
    }
}
