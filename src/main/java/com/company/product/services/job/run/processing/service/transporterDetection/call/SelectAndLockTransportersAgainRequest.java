/*
 * Adds optional source and target transporter ids to the select-and-lock request; they are boxed
 * Long, so null means not set. These setters return the subclass, but inherited setters return the
 * parent type, so call these first in a chain to keep them reachable.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

public class SelectAndLockTransportersAgainRequest extends SelectAndLockTransportersRequest {
    private Long sourceTransporterId;
    private Long targetTransporterId;

    public Long getSourceTransporterId() {
        return sourceTransporterId;
    }

    public SelectAndLockTransportersAgainRequest setSourceTransporterId(Long sourceTransporterId) {
        this.sourceTransporterId = sourceTransporterId;
        return this;
    }

    public Long getTargetTransporterId() {
        return targetTransporterId;
    }

    public SelectAndLockTransportersAgainRequest setTargetTransporterId(Long targetTransporterId) {
        this.targetTransporterId = targetTransporterId;
        return this;
    }
}
