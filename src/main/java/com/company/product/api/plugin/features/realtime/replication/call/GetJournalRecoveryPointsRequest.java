/*
 * Request passed to getJournalRecoveryPoint, carrying the connection fields, vmMorId and
 * sessionId, a time window and paging values.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Pages through the recovery points of a session's journal, between two times in milliseconds
 * since the epoch; a null time leaves that side open.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetJournalRecoveryPointsRequest extends AbstractJsonRequest {
    private String host;
    private Integer port;
    private String username;
    @ToString.Exclude
    private String password;
    private String thumbprint;
    private String vmMorId;
    private String sessionId;
    private Long startTime;
    private Long endTime;
    /**
     * The primitive ints default to 0 when not set, unlike the boxed start and end times, which
     * default to null.
     */
    private int startCount;
    private int itemCount;
    /**
     * An int rather than a boolean, so the flag is carried as a number and defaults to 0.
     */
    private int sortAscending;
}
