/*
 * Wraps the BackupRepositoryInfo entries gathered as support information. The list is fixed at
 * construction and returned exactly as stored.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.BackupRepositoryInfo;

import java.util.List;

public class CollectSupportInformationForBackupRepositoriesResponse {
    private List<BackupRepositoryInfo> repositoryInfoList;

    public CollectSupportInformationForBackupRepositoriesResponse(List<BackupRepositoryInfo> repositoryInfoList) {
        this.repositoryInfoList = repositoryInfoList;
    }

    public List<BackupRepositoryInfo> getRepositoryInfoList() {
        return repositoryInfoList;
    }
}
