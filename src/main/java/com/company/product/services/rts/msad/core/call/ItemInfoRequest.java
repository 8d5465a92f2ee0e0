/*
 * Names one item to look up by session id and path, both null until set; the setters return this
 * so a request can be built in one chained expression.
 */
package com.company.product.services.rts.msad.core.call;

public class ItemInfoRequest {
    private String sessionUuid;
    private String path;

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ItemInfoRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ItemInfoRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
