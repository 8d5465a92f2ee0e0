/*
 * Immutable RequestPriority that orders requests by timestamp first and by index second. Instances
 * are built only through the static of factory. Note that the factory takes (timestamp, index),
 * the reverse of the order in which the fields are declared.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import com.company.product.services.bandwidth.core.call.RequestPriority;

import org.joda.time.DateTime;

public class JobObjectRequestPriority implements RequestPriority {
    private final Integer index;
    private final DateTime timestamp;

    public static JobObjectRequestPriority of(DateTime timestamp, Integer index) {
        return new JobObjectRequestPriority(timestamp, index);
    }

    private JobObjectRequestPriority(DateTime timestamp, Integer index) {
        this.index = index;
        this.timestamp = timestamp;
    }

    @Override
    public DateTime getTimestamp() {
        return this.timestamp;
    }

    @Override
    public Integer getIndex() {
        return this.index;
    }

    /**
     * The index only matters when timestamps are equal. For example, two requests at the same
     * instant with indexes 1 and 2 compare as -1. Both timestamp and index must be non-null on
     * both sides, because compareTo is called on them directly.
     */
    @Override
    public int compareTo(RequestPriority other) {
        int timestampCompare = getTimestamp().compareTo(other.getTimestamp());
        if (0 != timestampCompare) {
            return timestampCompare;
        }

        return getIndex().compareTo(other.getIndex());
    }

    @Override
    public String toString() {
        return "JobObjectRequestPriority{" +
                "index=" + index +
                ", timestamp=" + timestamp +
                '}';
    }
}
