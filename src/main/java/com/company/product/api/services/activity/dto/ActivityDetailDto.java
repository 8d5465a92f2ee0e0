/*
 * Gives a flat view of one activity: who started it, its source and target, its type and status,
 * and its creation and last-run times. Lombok setters return this.
 */
package com.company.product.api.services.activity.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ActivityDetailDto {
    private String content;
    private DateTime created;
    private Long id;
    private ApiConstants.ACTIVITY_INITIATOR initiator;
    private String initiatorName;
    private DateTime lastRunDateTime;
    private String name;
    private String source;
    private Long sourceId;
    /**
     * Typed as Object, so any value fits here and a reader must check its runtime type before
     * using it.
     */
    private Object specificActivityRunType;
    private String specificType;
    private String specificUuid;
    private ApiConstants.ACTIVITY_STATUS status;
    private String statusDesc;
    private String target;
    private String targetId;
    private ApiConstants.ACTIVITY_TYPE type;
}
