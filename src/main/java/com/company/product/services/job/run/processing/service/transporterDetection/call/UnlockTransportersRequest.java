/*
 * Carries the inputs for unlocking transporters: the response of an earlier select-and-lock call
 * and a transporter load result. Both fields start null. Each setter returns this, so a request
 * can be built in one chained expression.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.core.dto.LoadResult;

public class UnlockTransportersRequest {
    private SelectAndLockTransportersResponse transporterLockResponse;
    private LoadResult transporterLoadResult;

    public SelectAndLockTransportersResponse getTransporterLockResponse() {
        return transporterLockResponse;
    }

    public UnlockTransportersRequest setTransporterLockResponse(SelectAndLockTransportersResponse transporterLockResponse) {
        this.transporterLockResponse = transporterLockResponse;
        return this;
    }

    public UnlockTransportersRequest setTransporterLoadResult(LoadResult transporterLoadResult) {
        this.transporterLoadResult = transporterLoadResult;
        return this;
    }

    public LoadResult getTransporterLoadResult() {
        return transporterLoadResult;
    }
}
