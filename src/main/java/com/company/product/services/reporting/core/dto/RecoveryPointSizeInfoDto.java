package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The table of the recovery point size report: its column headers and its rows.
 */
@AllArgsConstructor
@Getter
public class RecoveryPointSizeInfoDto {
    private String[] headers;
    private List<String[]> rows;
}
