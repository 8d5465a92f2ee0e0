/*
 * Holds a validation outcome in one of two shapes: a wrapped select-and-lock response, or a pair
 * of transporter hosts named s and t. Each constructor sets only its own fields, so the getters
 * for the other shape return null.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class ValidateTransportersResponse {

    private SelectAndLockTransportersResponse response;
    private TransporterHost sTransporterHost;
    private TransporterHost tTransporterHost;

    public ValidateTransportersResponse(SelectAndLockTransportersResponse response) {
        this.response = response;
    }

    public ValidateTransportersResponse(TransporterHost sTransporterHost, TransporterHost tTransporterHost) {
        this.sTransporterHost = sTransporterHost;
        this.tTransporterHost = tTransporterHost;
    }

    public SelectAndLockTransportersResponse getResponse() {
        return response;
    }

    public TransporterHost getsTransporterHost() {
        return sTransporterHost;
    }

    public TransporterHost gettTransporterHost() {
        return tTransporterHost;
    }
}
