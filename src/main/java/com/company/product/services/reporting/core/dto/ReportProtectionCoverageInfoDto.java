/*
 * Carries the data for a protection coverage report: a header, the total and protected item
 * counts, summary rows as string arrays, and a list of ProtectedHypervisorInfoDto details. The two
 * counts are separate ints and the class derives nothing from them. Any percentage or unprotected
 * count is left to the reader; for example, 10 total and 7 protected leaves 3 unprotected.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

public class ReportProtectionCoverageInfoDto
{

    private HeaderInfoDto headerInfo;
    private int totalItemAmount;
    private int protectedItemAmount;
    /**
     * Each entry is one row of cells, the same List<String[]> shape as ReportCsvSourceDataDto
     * rows.
     */
    private List<String[]> summaryList;
    private List<ProtectedHypervisorInfoDto> detailList;

    public ReportProtectionCoverageInfoDto setHeaderInfo(HeaderInfoDto headerInfo)
    {
        this.headerInfo = headerInfo;
        return this;
    }

    public ReportProtectionCoverageInfoDto setTotalItemAmount(int totalItemAmount)
    {
        this.totalItemAmount = totalItemAmount;
        return this;
    }

    public ReportProtectionCoverageInfoDto setProtectedItemAmount(int protectedItemAmount)
    {
        this.protectedItemAmount = protectedItemAmount;
        return this;
    }

    public ReportProtectionCoverageInfoDto setSummaryList(List<String[]> summaryList)
    {
        this.summaryList = summaryList;
        return this;
    }

    public ReportProtectionCoverageInfoDto setDetailList(List<ProtectedHypervisorInfoDto> detailList)
    {
        this.detailList = detailList;
        return this;
    }

    public HeaderInfoDto getHeaderInfo()
    {
        return headerInfo;
    }

    public int getTotalItemAmount()
    {
        return totalItemAmount;
    }

    public int getProtectedItemAmount()
    {
        return protectedItemAmount;
    }

    public List<String[]> getSummaryList()
    {
        return summaryList;
    }

    public List<ProtectedHypervisorInfoDto> getDetailList()
    {
        return detailList;
    }
}
