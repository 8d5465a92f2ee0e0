/*
 * Read-only view of a storage's state, space, ratios and compression.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Stateful;

import org.joda.time.DateTime;

public interface Storage extends Stateful {
    /**
     * Four compression levels, from DISABLED through BEST.
     */
    enum COMPRESSION {DISABLED, FAST, MEDIUM, BEST}

    Long getId();
    String getName();
    boolean isAccessible();
    boolean isOnline();
    int getCompressionRatio();
    int getDeduplicationRatio();
    long getFreeSpace();
    long getConsumed();
    long getCapacity();

    /**
     * Unless overridden, a storage is treated as having a capacity value.
     */
    default boolean hasCapacity() {
        return true;
    }

    long getAllocated();
    COMPRESSION getCompression();
    Boolean getDeduplication();
    String getTypeName();
    String getLocationName();
    DateTime getUpdated();

    /**
     * The default is an empty string, not null.
     */
    default String getStorageDeviceUuid() {
        return "";
    }
}
