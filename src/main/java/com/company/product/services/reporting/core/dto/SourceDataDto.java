package com.company.product.services.reporting.core.dto;

/**
 * Contains source data information needed to produce a report.
 */
public interface SourceDataDto {
}
