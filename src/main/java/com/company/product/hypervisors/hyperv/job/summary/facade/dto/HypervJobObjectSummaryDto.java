/*
 * Holds the source and target mapped items of one Hyper-V job object, as the JobObjectSummary
 * contract exposes them. Setters return the same instance, so calls chain, e.g. new
 * HypervJobObjectSummaryDto().setSource(s).setTarget(t).
 */
package com.company.product.hypervisors.hyperv.job.summary.facade.dto;

import com.company.product.api.services.job.summary.JobObjectSummary;
import com.company.product.api.services.job.summary.dto.MappedItemDto;

public class HypervJobObjectSummaryDto implements JobObjectSummary
{
    protected MappedItemDto source;
    protected MappedItemDto target;

    @Override
    public MappedItemDto getSource()
    {
        return source;
    }

    public HypervJobObjectSummaryDto setSource(MappedItemDto source)
    {
        this.source = source;
        return this;
    }

    @Override
    public MappedItemDto getTarget()
    {
        return target;
    }

    public HypervJobObjectSummaryDto setTarget(MappedItemDto target)
    {
        this.target = target;
        return this;
    }
}
