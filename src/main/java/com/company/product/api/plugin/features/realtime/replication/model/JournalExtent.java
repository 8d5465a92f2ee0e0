/*
 * Plain data holder for a journal extent, filled through chained setters; every field starts null.
 */
package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A stretch of the journal; the reference id names the replica snapshot it leads up to. The time
 * is in milliseconds since the epoch.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class JournalExtent {
    private String id;
    private String refId;
    /**
     * Boxed, so an unset time stays null rather than zero.
     */
    private Long time;
}
