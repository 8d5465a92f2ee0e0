/*
 * Holds the result of choosing a savepoint: the chosen savepoint, which may be null, plus flags
 * for whether the latest savepoint was used and whether that choice was forced.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.model.Savepoint;

import org.joda.time.DateTime;

public class SavepointSelectionResponse {
    private Savepoint savepoint;
    private boolean useLatestSavepoint;
    private boolean latestSavepointForced;

    public SavepointSelectionResponse(Savepoint savepoint, boolean useLatestSavepoint, boolean latestSavepointForced) {
        this.savepoint = savepoint;
        this.useLatestSavepoint = useLatestSavepoint;
        this.latestSavepointForced = latestSavepointForced;
    }

    public boolean hasSavepoint() {
        return savepoint != null;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public boolean isUseLatestSavepoint() {
        return useLatestSavepoint;
    }

    public boolean isLatestSavepointForced() {
        return latestSavepointForced;
    }

    /**
     * Returns the savepoint's creation date, or null when no savepoint was chosen, so callers need
     * not call hasSavepoint first.
     */
    public DateTime getSavepointDate() {
        return savepoint != null ? savepoint.getCreated() : null;
    }
}
