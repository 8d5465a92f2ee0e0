/*
 * Holds the header fields shared by report objects: logo, report name, icon position, timestamp
 * and two free text lines. There is no constructor, so every field stays null until its setter is
 * called. The setters return this, so a header can be built in one chained expression.
 */
package com.company.product.services.reporting.core.dto;

public class HeaderInfoDto
{

    private String logo;
    private String reportName;
    /**
     * Boxed Integer, so an unset position reads back as null rather than 0.
     */
    private Integer iconPos;
    private String timestamp;
    private String line1;
    private String line2;

    public HeaderInfoDto setLogo(String logo)
    {
        this.logo = logo;
        return this;
    }

    public HeaderInfoDto setReportName(String reportName)
    {
        this.reportName = reportName;
        return this;
    }

    public HeaderInfoDto setIconPos(Integer iconPos)
    {
        this.iconPos = iconPos;
        return this;
    }

    public HeaderInfoDto setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    public HeaderInfoDto setLine1(String line1)
    {
        this.line1 = line1;
        return this;
    }

    public HeaderInfoDto setLine2(String line2)
    {
        this.line2 = line2;
        return this;
    }

    public String getLogo()
    {
        return logo;
    }

    public String getReportName()
    {
        return reportName;
    }

    public Integer getIconPos()
    {
        return iconPos;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public String getLine1()
    {
        return line1;
    }

    public String getLine2()
    {
        return line2;
    }
}
