/*
 * Carries what a report collector gets back from the reporting DAO: one entry per backup object
 * plus the point count and total size for the whole period. Setters return this, so a response can
 * be filled in one chained expression.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.call;

import com.company.product.services.reporting.core.dto.ReportRecoveryPointSizeInfoDto;

import java.util.List;

public class RecoveryPointSizeReportDataResponse {

    private List<ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto> backupObjectInfoDtoList;

    /**
     * Stays 0 unless set; both collectors print it as is.
     */
    private int totalPoints;

    /**
     * May be null; both collectors then show the localized not-available text instead of a byte
     * size.
     */
    private Long totalSize;

    public RecoveryPointSizeReportDataResponse() {
    }

    public List<ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto> getBackupObjectInfoDtoList() {
        return backupObjectInfoDtoList;
    }

    public RecoveryPointSizeReportDataResponse setBackupObjectInfoDtoList(List<ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto> backupObjectInfoDtoList) {
        this.backupObjectInfoDtoList = backupObjectInfoDtoList;
        return this;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public RecoveryPointSizeReportDataResponse setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
        return this;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public RecoveryPointSizeReportDataResponse setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
        return this;
    }
}
