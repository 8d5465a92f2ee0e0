/*
 * Pairs an Ami with a StopListener. Both are fixed in the constructor and read through getters
 * only, since there are no setters. Unlike the chained-setter requests, it extends
 * AbstractRequest.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

public class RefreshAmiRequest extends AbstractRequest {
    private Ami ami;
    private StopListener stopListener;

    public RefreshAmiRequest(Ami ami, StopListener stopListener) {
        this.ami = ami;
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public Ami getAmi() {
        return ami;
    }
}
