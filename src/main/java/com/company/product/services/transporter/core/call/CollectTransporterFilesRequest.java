/*
 * Options for collecting transporter files: a progress listener fixed at construction, a
 * parallel-collection flag, and optional start and end times. The only constructor requires the
 * listener, and the remaining fields are set by chained setters, defaulting to false or null.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.ProgressListener;

@SuppressWarnings( { "UnusedDeclaration" })
public class CollectTransporterFilesRequest {

    private       boolean          runParallelCollection;
    private final ProgressListener progressListener;
    // Boxed Longs, null until set; there is no check that the start comes before the end, and this
    // class does not fix the time unit.
    private       Long             startDateUnixTime;
    private       Long             endDateUnixTime;

    public CollectTransporterFilesRequest setRunParallelCollection(boolean runParallelCollection) {
        this.runParallelCollection = runParallelCollection;

        return this;
    }

    public CollectTransporterFilesRequest setStartDateUnixTime(final Long startDateUnixTime) {
        this.startDateUnixTime = startDateUnixTime;

        return this;
    }

    public CollectTransporterFilesRequest setEndDateUnixTime(final Long endDateUnixTime) {
        this.endDateUnixTime = endDateUnixTime;

        return this;
    }

    public boolean isRunParallelCollection() {
        return runParallelCollection;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public Long getStartDateUnixTime() {
        return startDateUnixTime;
    }

    public Long getEndDateUnixTime() {
        return endDateUnixTime;
    }

    @SuppressWarnings( { "UnusedDeclaration" } )
    public CollectTransporterFilesRequest(
        final ProgressListener progressListener
    ) {
        this.progressListener = progressListener;
    }
}
