/*
 * Holds one source item on top of the fields inherited from AbstractGetDifferentialModeRequest;
 * the setter returns the same instance, so it can be chained while the request is built.
 */
package com.company.product.hypervisors.office365.job.run.action.differential.call;

import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

public class Office365GetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {
    private SourceItem sourceItem;

    public SourceItem getSourceItem() {
        return sourceItem;
    }

    public Office365GetDifferentialModeRequest setSourceItem(SourceItem sourceItem) {
        this.sourceItem = sourceItem;
        return this;
    }

}
