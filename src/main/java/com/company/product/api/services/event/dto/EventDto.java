/*
 * Event record with chained setters. lParam and rParam have hand-written accessors instead of
 * Lombok ones.
 */
package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * An event or alarm of the events list.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EventDto {
    private Long id;
    private String name;
    private ApiConstants.EVENT_SEVERITY severity;
    private ApiConstants.EVENT_TYPE type;
    private ApiConstants.EVENT_SOURCE source;
    private DateTime updated;
    private Integer progress;
    private String title;
    private String text;
    private Boolean dismissible;
    private Boolean dismissed;
    private Long jobId;
    private String jobScheduleName;
    private EventUserInfoDto userInfo;
    /**
     * Lombok is turned off for this field so the accessors keep the names getlParam and setlParam.
     * Lombok would otherwise generate getLParam and setLParam, and callers or serializers relying
     * on the current names would no longer match.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Long lParam;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Long rParam;

    public Long getlParam() {
        return lParam;
    }

    /**
     * Returns this to match the chained setters Lombok makes for the other fields.
     */
    public EventDto setlParam(Long lParam) {
        this.lParam = lParam;
        return this;
    }

    public Long getrParam() {
        return rParam;
    }

    public EventDto setrParam(Long rParam) {
        this.rParam = rParam;
        return this;
    }
}
