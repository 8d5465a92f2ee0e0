/*
 * Pairs the source and target MappedItem of one job object.
 */
package com.company.product.api.services.job.summary;

/**
 * Source and target of one job object in the job summary.
 */
public interface JobObjectSummary {

    MappedItem getSource();

    MappedItem getTarget();
}
