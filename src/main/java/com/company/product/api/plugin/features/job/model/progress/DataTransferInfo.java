/*
 * Adds the copied byte totals to a state report, both as compressed and as uncompressed counts.
 */
package com.company.product.api.plugin.features.job.model.progress;

/**
 * A state report that carries the bytes copied so far.
 */
public interface DataTransferInfo extends JobStateInfo {

    long getTotalCopied();

    long getTotalCopiedUncompressed();

    /**
     * True when the savepoint written so far is not complete yet.
     */
    default boolean isIncompleteSavepoint() {
        // Defaults to false, so implementations override it only when they can report an
        // incomplete savepoint.
        return false;
    }
}
