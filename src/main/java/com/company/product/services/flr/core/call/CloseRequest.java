/*
 * Close request that names its target session by uuid, on top of the inherited account and force
 * settings.
 */
package com.company.product.services.flr.core.call;

public class CloseRequest extends AbstractCloseRequest {

    private String sessionUuid;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public CloseRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }
}
