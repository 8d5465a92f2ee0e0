/*
 * Result of an MSP connection attempt. It reuses the RESULT enum of AbstractConnectionResponse but
 * does not extend it, so it has no isOK(). Callers compare result directly, and the static
 * factories cover the three common outcomes.
 */
package com.company.product.api.services.msp.dto;

import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of connecting to an MSP, with its certificate when it was fetched.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MspConnectResponse {
    /**
     * Each factory sets only result and leaves reason and certificateDto null; the chained setter
     * returns the new instance.
     */
    public static MspConnectResponse ok() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.OK);
    }

    /**
     * Maps to CONNECTION_TIMEOUT, not to the separate CONNECTION_TIME_OUT constant; the two never
     * compare equal.
     */
    public static MspConnectResponse connectTimeout() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_TIMEOUT);
    }

    public static MspConnectResponse incompatibleProduct() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.INCOMPATIBLE);
    }

    private AbstractConnectionResponse.RESULT result;
    private String reason;
    /**
     * A String that is null unless a caller sets it, as none of the factories do.
     */
    private String certificateDto;
}
