/*
 * Request to run file indexing on a transporter, carrying host info, the task list and progress
 * and stop listeners.
 */
package com.company.product.services.transporter.discovery.call;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.core.progress.StopListener;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * Lombok generates accessors, equals, hashCode and toString; chain = true makes each setter return
 * this.
 */
@Data
@Accessors(chain = true)
public class ExecuteFileIndexingCommandRequest {

    private TransporterHostInfo transporterHostInfo;
    private List<FileIndexingTask> fileIndexingTasks;
    private FileIndexingProgressListener listener;
    private StopListener stopListener;

}
