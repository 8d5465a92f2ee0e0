/*
 * Declares the remote operations for the management server's backup of itself: reading settings
 * and state, checking and applying settings, starting and stopping a backup, starting a restore,
 * and finding which repositories are targets. Every method except getSelfBackupState throws the
 * checked SelfBackupManagementException, so callers must catch or declare it.
 */
package com.company.product.api.services.selfbackup;

import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.selfbackup.dto.ApplySelfBackupSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsResponse;
import com.company.product.api.services.selfbackup.dto.SelfBackupInfoHolderDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupStateDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupTargetAttachmentDto;
import com.company.product.api.services.selfbackup.dto.StartBackupRequest;
import com.company.product.api.services.selfbackup.dto.StartRestoreRequest;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Remote API of SelfBackupFacade: the management server's backup of itself.
 */
public interface SelfBackupManagement {

    SelfBackupInfoHolderDto getSelfBackupInfo() throws SelfBackupManagementException;

    CheckEncryptionSettingsResponse checkEncryptionSettings(CheckEncryptionSettingsRequest request) throws SelfBackupManagementException;

    /**
     * Takes the same ScheduleDto type that ApplySelfBackupSettingsRequest carries, so a pending
     * schedule can be tested before applySettings is called.
     */
    boolean checkScheduleConflictsWithJobs(ScheduleDto selfBackupScheduleDto) throws SelfBackupManagementException;

    void applySettings(ApplySelfBackupSettingsRequest request) throws SelfBackupManagementException;

    void setDestroyBackupsOnRemove(long brId, boolean isDestroy) throws SelfBackupManagementException;

    /**
     * The parameter order differs from setDestroyBackupsOnRemove: here the flag comes first and
     * the ids follow as varargs, which may be empty.
     */
    void setDestroyBackupsOnRemoveBackupRepositories(boolean isDestroy, Long... brIds) throws SelfBackupManagementException;

    long getBackupObject(long brId) throws SelfBackupManagementException;

    void startBackup(StartBackupRequest request) throws SelfBackupManagementException;

    void stopSelfBackup() throws SelfBackupManagementException;

    void startRestore(StartRestoreRequest request) throws SelfBackupManagementException;

    void dismissState() throws SelfBackupManagementException;

    SelfBackupStateDto getSelfBackupState();

    boolean isRestoreLimitReached() throws SelfBackupManagementException;

    boolean isBackupTarget(long brId) throws SelfBackupManagementException;

    /**
     * The varargs ids arrive as a Long array, so a caller may pass none, one or many, and its
     * elements are boxed and may be null.
     */
    List<Long> getSelfBackupTargetIds(Long... brIds) throws SelfBackupManagementException;

    List<SelfBackupTargetAttachmentDto> getSelfBackupTargetHasBackupObject(Long... brIds) throws SelfBackupManagementException;

    Map<Long, DateTime> getDateLastSelfBackupRepository(Long... brIds) throws SelfBackupManagementException;
}
