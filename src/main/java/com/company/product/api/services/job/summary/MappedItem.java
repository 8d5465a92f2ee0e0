/*
 * Read-only view of a job object's source or target, as summaries and reports read it.
 */
package com.company.product.api.services.job.summary;

import org.joda.time.DateTime;

/**
 * The source or target of a job object as the job summary and its reports show it.
 */
public interface MappedItem {

    String getVid();

    String getName();

    String getSubType();

    /**
     * Path of the item's parent, e.g. the folders above a VM.
     */
    String getParentName();

    DateTime getLastSavepointTimestamp();

    /**
     * Returns text already localized, unlike the other getters.
     */
    String getLocalizedLastSavepointBackupType();

    /**
     * A primitive int, so an implementation returns a count, zero when there are none, never null.
     */
    int getSavepointCount();
}
