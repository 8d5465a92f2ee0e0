/*
 * Paged alarm query built with chained setters.
 */
package com.company.product.api.services.event.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The alarms to show for an item (job, group, tenant, ...), one page at a time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetAlarmSnapshotRequest {
    private ApiConstants.TYPE type;
    private Long[] targetIds;
    private String targetVid;
    private ApiConstants.EVENT_SEVERITY severity;
    private String searchPhrase;
    /**
     * start and pageSize are primitive ints that default to 0, and nothing here checks them.
     */
    private int start;
    private int pageSize;
    /**
     * Both flags default to false.
     */
    private boolean includeDismissedItems;
    private boolean summaryMode;
}
