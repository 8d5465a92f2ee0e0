/*
 * Gives tape backup targets fixed StorageType defaults: accessible and online, zero for every
 * ratio and space figure, and null for compression, deduplication and update time. An implementer
 * may override any of them.
 */
package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;

import org.joda.time.DateTime;

public interface TargetTapeBackupStorage extends Identifiable, Hierarchical, StorageType {

    /**
     * A tape target is reported as reachable without any device check.
     */
    @Override
    default boolean isAccessible()
    {
        return true;
    }

    @Override
    default boolean isOnline()
    {
        return true;
    }

    @Override
    default int getCompressionRatio()
    {
        return 0;
    }

    @Override
    default int getDeduplicationRatio()
    {
        return 0;
    }

    /**
     * Space figures are zero bytes, not unknown, so callers cannot tell an empty tape target from
     * one that reports nothing.
     */
    @Override
    default long getFreeSpace()
    {
        return 0L;
    }

    @Override
    default long getConsumed()
    {
        return 0L;
    }

    @Override
    default long getCapacity()
    {
        return 0L;
    }

    @Override
    default long getAllocated()
    {
        return 0L;
    }

    /**
     * These three defaults return null, so callers must handle null rather than expect a value.
     */
    @Override
    default Storage.COMPRESSION getCompression() {
        return null;
    }

    @Override
    default Boolean getDeduplication() {
        return null;
    }

    @Override
    default DateTime getUpdated() {
        return null;
    }

}
