/*
 * Immutable protection coverage result: the generated report plus a total item count and a
 * protected item count, set in the constructor and read via Lombok getters. The two ints are
 * positional and share a type, so swapping them still compiles.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.Getter;

public class CreateProtectionCoverageReportResponse {

    @Getter
    private final GeneratedReport report;

    @Getter
    private final int totalItemAmount;

    @Getter
    private final int protectedItemAmount;

    public CreateProtectionCoverageReportResponse(
            GeneratedReport report,
            int totalItemAmount,
            int protectedItemAmount) {
        this.report = report;
        this.totalItemAmount = totalItemAmount;
        this.protectedItemAmount = protectedItemAmount;
    }
}
