/*
 * Request naming one session by its id to ask for that session's status; the Lombok setters are
 * chained, each returning this request.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class GetSessionStatusRequest extends AbstractJsonRequest {
    private String sessionId;

    public GetSessionStatusRequest(String sessionId) {
        this.sessionId = sessionId;
    }
}
