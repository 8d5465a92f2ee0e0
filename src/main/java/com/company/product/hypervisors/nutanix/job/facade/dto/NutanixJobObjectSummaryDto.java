/*
 * Holds the source and target mapped-item DTOs of a Nutanix job-object summary; setters return
 * this so calls can be chained.
 */
package com.company.product.hypervisors.nutanix.job.facade.dto;

import com.company.product.api.services.job.summary.JobObjectSummary;
import com.company.product.api.services.job.summary.dto.MappedItemDto;

public class NutanixJobObjectSummaryDto implements JobObjectSummary {
	protected MappedItemDto source;
	protected MappedItemDto target;

	@Override
	public MappedItemDto getSource() {
		return source;
	}

	public NutanixJobObjectSummaryDto setSource(final MappedItemDto _source) {
		source = _source;
		return this;
	}

	@Override
	public MappedItemDto getTarget() {
		return target;
	}

	public NutanixJobObjectSummaryDto setTarget(final MappedItemDto _target) {
		target = _target;
		return this;
	}
}
