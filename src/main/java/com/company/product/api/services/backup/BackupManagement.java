/*
 * Declares the repository and backup object calls: paged lists through ListRequest and
 * ListResponse, single lookups by id, attach, detach and removal, maintenance, repair and refresh.
 * canStart returns an OperationCheckResponseDto for a given BACKUP_REPOSITORY_OPERATION. create
 * and update return a Long id. Every call throws only BackupManagementException.
 */
package com.company.product.api.services.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepairRepositoryRequestDto;
import com.company.product.api.services.backup.dto.StartMaintenanceRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remote API of BackupFacade: backup repositories and the backup objects they hold.
 */
public interface BackupManagement {

    ListResponse<BackupRepositoryDto> getBackupRepositories(ListRequest request) throws BackupManagementException;

    BackupRepositoryDto getBackupRepository(Long id) throws BackupManagementException;

    void updateLastViewed(Long id) throws BackupManagementException;

    ListResponse<BackupObjectDto> getBackupObjects(ListRequest request) throws BackupManagementException;

    BackupObjectDto getBackupObject(Long id) throws BackupManagementException;

    OperationCheckResponseDto canStart(Long id, ApiConstants.BACKUP_REPOSITORY_OPERATION operation) throws BackupManagementException;

    /**
     * destroy is a boxed Boolean, so null is a possible value, separate from false.
     */
    void remove(Long id, Boolean destroy) throws BackupManagementException;

    void detach(Long id) throws BackupManagementException;

    void attach(Long id) throws BackupManagementException;

    /**
     * Maintenance starts from a request DTO but stops by id alone.
     */
    void startMaintenance(StartMaintenanceRequestDto requestDto) throws BackupManagementException;

    void stopMaintenance(Long id) throws BackupManagementException;

    Long create(BackupRepositoryDto instance) throws BackupManagementException;

    Long update(BackupRepositoryDto instance) throws BackupManagementException;

    void repair(RepairRepositoryRequestDto request) throws BackupManagementException;

    void rollback(Long id) throws BackupManagementException;

    void refresh(Long id) throws BackupManagementException;

    /**
     * Takes no argument, unlike refresh, which works on one id.
     */
    void refreshAll() throws BackupManagementException;
}
