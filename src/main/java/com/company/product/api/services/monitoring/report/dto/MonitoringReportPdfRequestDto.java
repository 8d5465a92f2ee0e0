/*
 * Export request for one report by vid and hypervisor type: an export type, the client's Integer
 * offset to UTC, and three numbered filter and Joda date-range sets.
 */
package com.company.product.api.services.monitoring.report.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportPdfRequestDto {
    private ApiConstants.EXPORT_TYPE exportType;
    private Integer clientTimeOffsetToUtc;
    private String vid;
    private ApiConstants.HvType hvType;
    /**
     * The three sets are independent fields, not a list, so a fourth range would need new fields
     * and a new accessor set.
     */
    private String filter1;
    private DateTime fromDate1;
    private DateTime toDate1;
    private String filter2;
    private DateTime fromDate2;
    private DateTime toDate2;
    private String filter3;
    private DateTime fromDate3;
    private DateTime toDate3;
}
