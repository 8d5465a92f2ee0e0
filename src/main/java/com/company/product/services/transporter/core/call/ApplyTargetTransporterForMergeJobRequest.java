/*
 * Carries a hypervisor type plus a source Job and a target Job for one merge-job request. Each
 * setter stores its argument unchanged and returns this so that calls can chain. Every field stays
 * null until it is set, because the class has only the implicit no-argument constructor.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;

@SuppressWarnings( {"UnusedDeclaration"})
public class ApplyTargetTransporterForMergeJobRequest {

    private CommonConstants.HvType hvType;
    // Source and target are separate fields; nothing here checks that they differ or that both are
    // present.
    private Job    sourceJob;
    private Job    targetJob;

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    @SuppressWarnings( { "UnusedDeclaration" } )
    public ApplyTargetTransporterForMergeJobRequest setHvType(
        final CommonConstants.HvType hvType
    ) {
        this.hvType = hvType;
        return this;
    }

    public Job getSourceJob() {
        return sourceJob;
    }

    @SuppressWarnings( { "UnusedDeclaration" } )
    public ApplyTargetTransporterForMergeJobRequest setSourceJob(
        final Job sourceJob
    ) {
        this.sourceJob = sourceJob;
        return this;
    }

    public Job getTargetJob() {
        return targetJob;
    }

    @SuppressWarnings( { "UnusedDeclaration" } )
    public ApplyTargetTransporterForMergeJobRequest setTargetJob(
        final Job targetJob
    ) {
        this.targetJob = targetJob;
        return this;
    }
}
