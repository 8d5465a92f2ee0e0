/*
 * Carries the values of one throttling rule to be saved: id, type, name, a limit given as a number
 * plus a unit, state, a schedule and a set of target vids. It is a plain mutable bean with chained
 * setters and no validation, so every field may be null.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Set;

public class SaveBandwidthThrottlingRuleRequest {

    /**
     * id is a nullable Long, so a request can be built without one.
     */
    private Long id;
    private BandwidthThrottlingRule.TYPE type;
    private String name;
    /**
     * The limit is split in two; limitNumber has no fixed scale until it is paired with limitUnit.
     */
    private Integer limitNumber;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    private BandwidthThrottlingRule.STATE state;
    private Schedule schedule;
    /**
     * setTargetVids keeps the caller's set itself, and getTargetVids returns that same set, so
     * changes on either side are shared.
     */
    private Set<String> targetVids;

    public Long getId() {
        return id;
    }

    public BandwidthThrottlingRule.TYPE getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Integer getLimitNumber() {
        return limitNumber;
    }

    public BandwidthThrottlingRule.LIMIT_UNIT getLimitUnit() {
        return limitUnit;
    }

    public BandwidthThrottlingRule.STATE getState() {
        return state;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Set<String> getTargetVids() {
        return targetVids;
    }

    public SaveBandwidthThrottlingRuleRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public SaveBandwidthThrottlingRuleRequest setType(BandwidthThrottlingRule.TYPE type) {
        this.type = type;
        return this;
    }

    public SaveBandwidthThrottlingRuleRequest setName(String name) {
        this.name = name;
        return this;
    }

    public SaveBandwidthThrottlingRuleRequest setLimitNumber(Integer limitNumber) {
        this.limitNumber = limitNumber;
        return this;
    }

    public SaveBandwidthThrottlingRuleRequest setLimitUnit(BandwidthThrottlingRule.LIMIT_UNIT limitUnit) {
        this.limitUnit = limitUnit;
        return this;
    }

    public SaveBandwidthThrottlingRuleRequest setState(BandwidthThrottlingRule.STATE state) {
        this.state = state;
        return this;
    }

    public SaveBandwidthThrottlingRuleRequest setSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    public SaveBandwidthThrottlingRuleRequest setTargetVids(Set<String> targetVids) {
        this.targetVids = targetVids;
        return this;
    }
}
