/*
 * Plain data holder for one recoverable point, filled through chained setters.
 */
package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A point in time the replica can be recovered to, in milliseconds since the epoch.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class JournalRecoveryPoint {
    private Long time;
    /**
     * A primitive, so it reads 0 when never set, unlike the nullable time.
     */
    private int journalExtentId;
}
