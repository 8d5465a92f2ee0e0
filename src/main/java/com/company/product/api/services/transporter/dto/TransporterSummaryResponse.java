/*
 * A chainable bean of transporter counts for the overview. The int fields start at zero, and
 * issueAlarmCount is a long.
 */
package com.company.product.api.services.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Counts of transporters for the overview.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterSummaryResponse {
    private int totalCount;
    private int inaccessibleCount;
    private int workingCount;
    private int idleCount;
    private long issueAlarmCount;
}
