/*
 * Carries the data for a report on recovery point sizes: a header, a free form main property map,
 * and one BackupObjectInfoDto per backup object. Two static nested classes model rows:
 * BackupObjectInfoDto for a backup's point count and size, and TargetInfoDto for a job's target.
 * The outer class holds a list of the first only; no field here refers to TargetInfoDto, so it
 * stands on its own. All setters return this for chaining.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

public class ReportRecoveryPointSizeInfoDto
{

    private HeaderInfoDto headerInfo;
    private Map<Object, Object> mainProps;
    private List<BackupObjectInfoDto> backupObjects;

    public ReportRecoveryPointSizeInfoDto setHeaderInfo(HeaderInfoDto headerInfo)
    {
        this.headerInfo = headerInfo;
        return this;
    }

    public ReportRecoveryPointSizeInfoDto setMainProps(Map<Object, Object> mainProps)
    {
        this.mainProps = mainProps;
        return this;
    }

    public ReportRecoveryPointSizeInfoDto setBackupObjects(List<BackupObjectInfoDto> backupObjects)
    {
        this.backupObjects = backupObjects;
        return this;
    }

    public HeaderInfoDto getHeaderInfo()
    {
        return headerInfo;
    }

    public Map<Object, Object> getMainProps()
    {
        return mainProps;
    }

    public List<BackupObjectInfoDto> getBackupObjects()
    {
        return backupObjects;
    }

    /**
     * One row per backup: job and backup name, number of points, size as both display text and a
     * number, and a storage type code.
     */
    public static class BackupObjectInfoDto
    {

        private String jobName;
        private String backupName;
        /**
         * Primitive int, so an unset count reads as 0.
         */
        private int points;
        /**
         * The text size and the numeric size are set by separate calls. Setting one never updates
         * the other, so callers must keep them in step.
         */
        private String totalSizeStr;
        /**
         * Boxed Long, so an unknown size can be null rather than 0.
         */
        private Long totalSizes;
        private Integer dataStorageType;

        public BackupObjectInfoDto setJobName(String jobName)
        {
            this.jobName = jobName;
            return this;
        }

        public BackupObjectInfoDto setBackupName(String backupName)
        {
            this.backupName = backupName;
            return this;
        }

        public BackupObjectInfoDto setPoints(int points)
        {
            this.points = points;
            return this;
        }

        public BackupObjectInfoDto setTotalSizeStr(String totalSizeStr)
        {
            this.totalSizeStr = totalSizeStr;
            return this;
        }

        public BackupObjectInfoDto setTotalSizes(Long totalSizes)
        {
            this.totalSizes = totalSizes;
            return this;
        }

        public BackupObjectInfoDto setDataStorageType(Integer dataStorageType)
        {
            this.dataStorageType = dataStorageType;
            return this;
        }

        public String getJobName()
        {
            return jobName;
        }

        public String getBackupName()
        {
            return backupName;
        }

        public int getPoints()
        {
            return points;
        }

        public String getTotalSizeStr()
        {
            return totalSizeStr;
        }

        public Long getTotalSizes()
        {
            return totalSizes;
        }

        public Integer getDataStorageType()
        {
            return dataStorageType;
        }
    }

    /**
     * Describes where a job writes to, with the job name, targetVid, a numeric job type and a
     * target storage type.
     */
    public static class TargetInfoDto
    {

        private String jobName;
        private String targetVid;
        /**
         * A plain int code, separate from the ApiConstants.JOB_TYPE enum used in ReportJobInfoDto.
         */
        private int jobType;
        private int targetStorageType;

        /**
         * Returns true only when targetStorageType equals 1. The default 0 and every other value
         * give false.
         */
        public boolean isBackupToTape()
        {
            return targetStorageType == 1;
        }

        public TargetInfoDto setJobName(String jobName)
        {
            this.jobName = jobName;
            return this;
        }

        public TargetInfoDto setTargetVid(String targetVid)
        {
            this.targetVid = targetVid;
            return this;
        }

        public TargetInfoDto setJobType(int jobType)
        {
            this.jobType = jobType;
            return this;
        }

        public TargetInfoDto setTargetStorageType(int targetStorageType)
        {
            this.targetStorageType = targetStorageType;
            return this;
        }

        public String getJobName()
        {
            return jobName;
        }

        public String getTargetVid()
        {
            return targetVid;
        }

        public int getJobType()
        {
            return jobType;
        }

        public int getTargetStorageType()
        {
            return targetStorageType;
        }
    }
}
