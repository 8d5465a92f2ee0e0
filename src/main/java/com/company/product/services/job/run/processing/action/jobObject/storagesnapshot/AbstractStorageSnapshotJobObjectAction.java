/*
 * Base for job-object actions that back up from storage snapshots. It offers subclasses a
 * supported-type set holding only BACKUP, and a check of whether the job's options require the
 * action to fail when a storage snapshot cannot be used.
 */
package com.company.product.services.job.run.processing.action.jobObject.storagesnapshot;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public abstract class AbstractStorageSnapshotJobObjectAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    protected boolean isFailedActionWhenCanNotUseStorageSnapshot(JobOptions options) {
        // True only for FAIL_ON_ERRORS; any other mode, or a null mode, yields false, while
        // options itself must be non-null.
        return (JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS == options.getBackupFromStorageSnapshotMode());
    }

}
