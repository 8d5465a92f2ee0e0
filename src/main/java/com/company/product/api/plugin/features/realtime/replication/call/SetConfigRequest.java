/*
 * Request carrying a session id, a timestamp and a config string. All three are set by the only
 * constructor; there is no no-argument one.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Sends the replication settings of a session; the time is in milliseconds since the epoch.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class SetConfigRequest extends AbstractJsonRequest {
    private String sessionId;
    private Long time;
    /**
     * Held as a plain string; this class does not parse or check it.
     */
    private String config;

    public SetConfigRequest(String sessionId, Long time, String config) {
        this.sessionId = sessionId;
        this.time = time;
        this.config = config;
    }
}
