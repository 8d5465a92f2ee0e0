/*
 * Pairs the mapped source and target items of one job object as a chainable bean behind the
 * JobObjectSummary interface.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.summary.JobObjectSummary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobObjectSummaryDto implements JobObjectSummary {
    private MappedItemDto source;
    private MappedItemDto target;
}
