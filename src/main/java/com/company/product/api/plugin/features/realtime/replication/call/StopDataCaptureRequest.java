/*
 * Request to stop write capture for one session, with both fields set by its only constructor.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Stops capturing the writes of a session; force stops it even when the session is unknown to
 * the host.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class StopDataCaptureRequest extends AbstractJsonRequest {
    private String sessionId;
    /**
     * A primitive, so it is never null, and false asks for a normal stop.
     */
    private boolean force;

    public StopDataCaptureRequest(String sessionId, boolean force) {
        this.sessionId = sessionId;
        this.force = force;
    }
}
