/*
 * Holds the source and target mapped items of one job object summary and returns them through the
 * JobObjectSummary getters; each setter returns this, so both fields can be set in one chained
 * expression.
 */
package com.company.product.hypervisors.office365.job.summary.facade.dto;

import com.company.product.api.services.job.summary.JobObjectSummary;
import com.company.product.api.services.job.summary.dto.MappedItemDto;

public class Office365JobObjectSummaryDto implements JobObjectSummary {

	protected MappedItemDto source;
	protected MappedItemDto target;

	@Override
	public MappedItemDto getSource() {
		return source;
	}

	public Office365JobObjectSummaryDto setSource(MappedItemDto source) {
		this.source = source;
		return this;
	}

	@Override
	public MappedItemDto getTarget() {
		return target;
	}

	public Office365JobObjectSummaryDto setTarget(MappedItemDto target) {
		this.target = target;
		return this;
	}
}
