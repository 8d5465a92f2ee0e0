/*
 * Immutable row holding a savepoint's numeric id, consumed amount and creation time, built by
 * SavepointDao's consumed-info query. Because consumed is a primitive long, a missing value
 * arrives as 0.
 */
package com.company.product.services.savepoint.core.dto;

import org.joda.time.DateTime;

public class ConsumedSavepointInfo {

    private final long id;

    private final long consumed;

    private final DateTime created;

    public long getId() {
        return id;
    }

    public long getConsumed() {
        return consumed;
    }

    public DateTime getCreated() {
        return created;
    }

    public ConsumedSavepointInfo(long id, long consumed, DateTime created) {
        this.id = id;
        this.consumed = consumed;
        this.created = created;
    }
}
