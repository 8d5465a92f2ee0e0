/*
 * Base for storage-snapshot actions that manage VM snapshots. It gives them a run weight of 1 and
 * a helper that indexes the job's objects by source vid inside a gr read.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractManageVmSnapshot extends AbstractStorageSnapshotAction {

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * Returns source object map for given job
     *
     * @param job Job
     * @return Source object map
     * @throws Exception Any exception during reads thrown out
     */
    protected Map<String, JobObject> getSourceObjectMap(final Job job) throws Exception {
        // The job is reattached inside the read closure, so its objects are walked within that
        // read.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Map<String, JobObject> sourceObjectMap = new HashMap<>();
                Job localJob = gr.reattach(job);
                for (JobObject sourceObject : localJob.getObjects()) {
                    // Keyed by source vid. If two objects share a vid, the later one overwrites
                    // the earlier.
                    sourceObjectMap.put(sourceObject.getSourceVid(), sourceObject);
                }
                // Unchecked cast: the caller's T is taken to be this map type.
                return (T) sourceObjectMap;
            }
        });
    }
}
