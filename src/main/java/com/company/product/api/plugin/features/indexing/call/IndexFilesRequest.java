/*
 * Carries a host, the volumes to index, a listener for results and a stop check. It has no
 * constructor, so every field starts null and is set through the chained setters.
 */
package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Indexes the files of the given volumes on a host the transporter reaches; the listener receives
 * what was found.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class IndexFilesRequest {
    private TransporterHostInfo hostInfo;
    private List<FileIndexingTask> fileIndexingTasks;
    /**
     * Both callbacks are left out of toString, so logging the request shows only the host and the
     * tasks.
     */
    @ToString.Exclude
    private FileIndexingProgressListener listener;
    @ToString.Exclude
    private StopCheckCallback stopListener;
}
