/*
 * Holds the progress listener given when log collection is requested; it is set once at
 * construction and only read afterwards.
 */
package com.company.product.services.realtime.dto;

import com.company.product.services.core.progress.ProgressListener;

public class CollectLogRequest {

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    private final ProgressListener progressListener;

    public CollectLogRequest(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
