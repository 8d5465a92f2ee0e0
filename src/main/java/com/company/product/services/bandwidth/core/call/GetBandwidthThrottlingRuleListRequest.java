/*
 * Carries filter, sort and paging values for listing throttling rules in a mutable bean with
 * chained setters. Name, rule and job strings, a limit range, a time window, a unit and lists of
 * types and states sit beside sortColumnName, sortAsc, start and count. The class only stores
 * values and checks none of them, so how each one is applied is decided by whatever reads the
 * request.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;

import java.sql.Time;
import java.util.List;

public class GetBandwidthThrottlingRuleListRequest {

    private String name;
    private String ruleName;
    private String jobName;
    /**
     * limitFrom and limitTo start at -1 rather than null, so a request built without setLimitFrom
     * or setLimitTo carries -1 for both; the setters accept null, which replaces that default.
     */
    private Integer limitFrom = -1;
    private Integer limitTo = -1;
    /**
     * java.sql.Time holds a time of day without a date.
     */
    private Time startTime;
    private Time endTime;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    /**
     * The setters assign the caller's list directly, so later changes to that list show through
     * this request.
     */
    private List<BandwidthThrottlingRule.TYPE> types;
    private List<BandwidthThrottlingRule.STATE> states;
    /**
     * count, start and sortAsc are primitives, so when never set they read as 0, 0 and false,
     * unlike the object fields, which read as null.
     */
    private int count;
    private String sortColumnName;
    private boolean sortAsc;
    private int start;

    public String getName() {
        return name;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getJobName() {
        return jobName;
    }

    public Integer getLimitFrom() {
        return limitFrom;
    }

    public Integer getLimitTo() {
        return limitTo;
    }

    public Time getStartTime() {
        return startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public BandwidthThrottlingRule.LIMIT_UNIT getLimitUnit() {
        return limitUnit;
    }

    public List<BandwidthThrottlingRule.TYPE> getTypes() {
        return types;
    }

    public List<BandwidthThrottlingRule.STATE> getStates() {
        return states;
    }

    public int getCount() {
        return count;
    }

    public String getSortColumnName() {
        return sortColumnName;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }

    public int getStart() {
        return start;
    }

    public GetBandwidthThrottlingRuleListRequest setName(String name) {
        this.name = name;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setRuleName(String ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setLimitFrom(Integer limitFrom) {
        this.limitFrom = limitFrom;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setLimitTo(Integer limitTo) {
        this.limitTo = limitTo;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setStartTime(Time startTime) {
        this.startTime = startTime;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setEndTime(Time endTime) {
        this.endTime = endTime;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setLimitUnit(BandwidthThrottlingRule.LIMIT_UNIT limitUnit) {
        this.limitUnit = limitUnit;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setTypes(List<BandwidthThrottlingRule.TYPE> types) {
        this.types = types;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setStates(List<BandwidthThrottlingRule.STATE> states) {
        this.states = states;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setCount(int count) {
        this.count = count;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setSortColumnName(String sortColumnName) {
        this.sortColumnName = sortColumnName;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;
        return this;
    }

    public GetBandwidthThrottlingRuleListRequest setStart(int start) {
        this.start = start;
        return this;
    }
}
