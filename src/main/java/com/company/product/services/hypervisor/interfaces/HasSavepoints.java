/*
 * Savepoint access for an item. The root-disk and source-candidate members default to "not
 * supported".
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

public interface HasSavepoints {
    List<Savepoint> getSavepoints();
    String getLastSavepointUuid();

    Savepoint getLastSavepoint();
    /**
     * Unless overridden, an item has no root disk and does not support one. The root-disk
     * savepoint lookups then return null, and no savepoint is treated as a source candidate.
     */
    default boolean hasRootDisk() {
        return false;
    }
    default boolean supportsRootDisk() {
        return false;
    }
    default String getLastSavepointHasRootDiskUuid() {
        return null;
    }
    default Savepoint getLastSavepointHasRootDisk() {
        return null;
    }
    default boolean isSourceItemCandidate(Savepoint savepoint) {
        return false;
    }
}
