/*
 * Final report of a backup copy run. It carries the copied byte totals together with the backup
 * object and an array of savepoint uuids.
 */
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public interface BackupCopyFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    AbstractPluginBackupObject getBackupObject();

    String[] getSavepointUuid();
}
