package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A table of a protection report: its column headers and its rows, one cell per header.
 */
@AllArgsConstructor
@Getter
public class ProtectionInfoDto {
    private String[] headers;
    private List<String[]> rows;
}
