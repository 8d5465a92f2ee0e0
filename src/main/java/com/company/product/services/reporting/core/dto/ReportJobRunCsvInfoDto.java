package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The table of the CSV job run report: its column headers and its rows.
 */
@AllArgsConstructor
@Getter
public class ReportJobRunCsvInfoDto {
    private String[] headers;
    private List<String[]> rows;
}
