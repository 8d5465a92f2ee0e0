/*
 * Serializable bundle of a licensing state with the allocation and job status support data, each
 * fixed at construction through final fields; this class declares no getters for them.
 */
package com.company.product.services.licensing.core.model;

import java.io.Serializable;

public class SupportData implements Serializable {
    private final LicensingState state;
    private final com.company.product.services.licensing.allocation.model.SupportData lumSupportData;
    private final com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData;

    public SupportData(LicensingState state, com.company.product.services.licensing.allocation.model.SupportData lumSupportData, com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData) {
        this.state = state;
        this.lumSupportData = lumSupportData;
        this.jobSupportData = jobSupportData;
    }
}
