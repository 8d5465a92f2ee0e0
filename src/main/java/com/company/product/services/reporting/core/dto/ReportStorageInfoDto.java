/*
 * Pairs a storage type string with the ReportJobGeneralInfoDto of the job that uses it, and
 * defines equality by that job. List operations such as contains on the storage lists in
 * ReportGroupInfoDto and ReportJobInfoDto go through this equality.
 */
package com.company.product.services.reporting.core.dto;

public class ReportStorageInfoDto
{

    private String storageType;
    private ReportJobGeneralInfoDto reportJobGeneralInfoDto;

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ReportStorageInfoDto))
        {
            return false;
        }
        // Equality ignores storageType, so two entries with different storage types but the same
        // job still compare equal.
        ReportJobGeneralInfoDto otherReportJobInfo = ((ReportStorageInfoDto) obj).getReportJobGeneralInfoDto();
        if (null == otherReportJobInfo)
        {
            return false;
        }
        // Either match is enough: entries with different uuids that are both named Backup1 are
        // equal.
        return otherReportJobInfo.getUuid().equals(reportJobGeneralInfoDto.getUuid())
                || otherReportJobInfo.getName().equals(reportJobGeneralInfoDto.getName());
    }

    @Override
    public int hashCode()
    {
        // Equality matches on uuid or name, so only a constant hash stays consistent with equals.
        return 0;
    }

    public ReportStorageInfoDto setStorageType(String storageType)
    {
        this.storageType = storageType;
        return this;
    }

    public ReportStorageInfoDto setReportJobGeneralInfoDto(ReportJobGeneralInfoDto reportJobGeneralInfoDto)
    {
        this.reportJobGeneralInfoDto = reportJobGeneralInfoDto;
        return this;
    }

    public String getStorageType()
    {
        return storageType;
    }

    public ReportJobGeneralInfoDto getReportJobGeneralInfoDto()
    {
        return reportJobGeneralInfoDto;
    }
}
