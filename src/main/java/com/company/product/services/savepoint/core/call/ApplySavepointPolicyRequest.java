/*
 * Carries the inputs for applying a savepoint retention policy to one target object: the target's
 * identifier, the time zone used to evaluate dates, an overall count cap, and keep counts per day,
 * week, month, year and for immutable savepoints. Each setter returns the same instance, so a
 * request is built by chaining calls. The class holds no logic beyond storing values and printing
 * them in a multi-line toString.
 */
package com.company.product.services.savepoint.core.call;

public class ApplySavepointPolicyRequest {
    private String targetObjectVid;
    private String targetTimezoneId;
    /**
     * The counts are boxed Integers, so an unset count stays null instead of defaulting to zero,
     * and a reader must check for null before unboxing.
     */
    private Integer maxSavepointCount;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
    private Integer keepImmutableSavepointCount;

    public String getTargetTimezoneId() {
        return targetTimezoneId;
    }

    /**
     * Setters store the argument as given with no validation, so negative or null values pass
     * through unchanged.
     */
    public ApplySavepointPolicyRequest setTargetTimezoneId(String targetTimezoneId) {
        this.targetTimezoneId = targetTimezoneId;
        return this;
    }

    public String getTargetObjectVid() {
        return targetObjectVid;
    }

    public ApplySavepointPolicyRequest setTargetObjectVid(String targetObjectVid) {
        this.targetObjectVid = targetObjectVid;
        return this;
    }

    public Integer getMaxSavepointCount() {
        return maxSavepointCount;
    }

    public ApplySavepointPolicyRequest setMaxSavepointCount(Integer maxSavepointCount) {
        this.maxSavepointCount = maxSavepointCount;
        return this;
    }

    public Integer getKeepDayCount() {
        return keepDayCount;
    }

    public ApplySavepointPolicyRequest setKeepDayCount(Integer keepDayCount) {
        this.keepDayCount = keepDayCount;
        return this;
    }

    public Integer getKeepWeekCount() {
        return keepWeekCount;
    }

    public ApplySavepointPolicyRequest setKeepWeekCount(Integer keepWeekCount) {
        this.keepWeekCount = keepWeekCount;
        return this;
    }

    public Integer getKeepMonthCount() {
        return keepMonthCount;
    }

    public ApplySavepointPolicyRequest setKeepMonthCount(Integer keepMonthCount) {
        this.keepMonthCount = keepMonthCount;
        return this;
    }

    public Integer getKeepYearCount() {
        return keepYearCount;
    }

    public ApplySavepointPolicyRequest setKeepYearCount(Integer keepYearCount) {
        this.keepYearCount = keepYearCount;
        return this;
    }

    public Integer getKeepImmutableSavepointCount() {
        return keepImmutableSavepointCount;
    }

    public ApplySavepointPolicyRequest setKeepImmutableSavepointCount(Integer keepImmutableSavepointCount) {
        this.keepImmutableSavepointCount = keepImmutableSavepointCount;
        return this;
    }

    @Override
    public String toString() {
        // Every field after the first is prefixed with a comma and a newline, so the text has one
        // line per field. String values are wrapped in single quotes, and null values print as the
        // word null.
        return "ApplySavepointPolicyRequest{\n" +
                "targetObjectVid='" + targetObjectVid + '\'' +
                ",\n targetTimezoneId='" + targetTimezoneId + '\'' +
                ",\n maxSavepointCount=" + maxSavepointCount +
                ",\n keepDayCount=" + keepDayCount +
                ",\n keepWeekCount=" + keepWeekCount +
                ",\n keepMonthCount=" + keepMonthCount +
                ",\n keepYearCount=" + keepYearCount +
                ",\n keepImmutableSavepointCount=" + keepImmutableSavepointCount +
                '}';
    }
}
