/*
 * Holds two report files, the last run status text and a job count that reads 0 when not set.
 */
package com.company.product.api.services.reporting.call;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateOverviewReportResponseDto {
    private File report;
    private File htmlReport;
    private String lastRunStatus;
    private int jobCount;
}
