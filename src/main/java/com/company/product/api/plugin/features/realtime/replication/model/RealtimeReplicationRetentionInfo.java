/*
 * Plain data holder for the journal retention limits, filled through chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How much history the journal keeps; sizes are in bytes and the recovery point objective in
 * seconds.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class RealtimeReplicationRetentionInfo {
    /**
     * The only primitive here, so it reads 0 when unset while the other limits stay null.
     */
    private int journalHistoryLimit;
    private Long journalSizeLimit;
    private Long sourceCacheDataLimit;
    private Integer rpo;
}
