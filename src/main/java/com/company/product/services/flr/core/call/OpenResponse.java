/*
 * Read-only pair returned after a recovery session opens: the generated session UUID and an
 * operation UUID, both fixed by the constructor, with no setters.
 */
package com.company.product.services.flr.core.call;

public class OpenResponse {

    /**
     * Generated session UUID.
     */
    private String sessionUuid;

    /**
     * Operation UUID.
     */
    private String operationId;

    public OpenResponse(String sessionUuid, String operationId) {
        this.sessionUuid = sessionUuid;
        this.operationId = operationId;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getOperationId() {
        return operationId;
    }
}
