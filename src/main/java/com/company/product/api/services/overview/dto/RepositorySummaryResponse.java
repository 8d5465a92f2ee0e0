/*
 * Counts repositories by condition with a separate totalCount; nothing here sums the others into
 * it, so it is set explicitly.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RepositorySummaryResponse {
    private int inaccessibleCount;
    private int lowerCapacityCount;
    private int detachedCount;
    private int goodCount;
    private int totalCount;
    private int issueAlarmCount;
}
