package com.company.product.services.bandwidth.core.call;

import org.joda.time.DateTime;

/**
 * Class implementing this interface is used as carrier for request priority information
 */
public interface RequestPriority extends Comparable<RequestPriority> {
    /**
     * @return request timestamp
     */
    DateTime getTimestamp();

    /**
     * @return request index
     */
    Integer getIndex();
}
