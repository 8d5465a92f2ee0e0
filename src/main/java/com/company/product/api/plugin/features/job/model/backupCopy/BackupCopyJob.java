/*
 * A read-only view of a backup copy job. The source and the target are each given as a backup
 * object's identifier and name plus a data storage, and only the source names a savepoint. As a
 * stateful job, it also takes the custom state of an earlier run.
 */
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * Copies one savepoint of a backup object from one backup data storage to another.
 */
public interface BackupCopyJob extends StatefulJob {

    String getUuid();

    String getName();

    JobObjectInfo getSourceBackupObject();

    String getSourceSavepointIdentifier();

    PluginBackupDataStorage getSourceBackupDataStorage();

    JobObjectInfo getTargetBackupObject();

    PluginBackupDataStorage getTargetBackupDataStorage();

    boolean isFullBackup();

    AbstractPluginBackupObject.SOURCE_TYPE getSourceType();
}
