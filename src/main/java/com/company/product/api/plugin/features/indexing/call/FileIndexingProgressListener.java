/*
 * The callback for an IndexFilesRequest. It receives batches of found objects for each disk,
 * progress reports with an object count, and then completion or failure with a reason.
 */
package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;

import java.util.List;

public interface FileIndexingProgressListener {

    /**
     * Receives a batch of file system objects found on one disk.
     */
    void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects);

    void reportProgress(long time, int countObjects);

    void complete();

    void fail(String reason);
}
