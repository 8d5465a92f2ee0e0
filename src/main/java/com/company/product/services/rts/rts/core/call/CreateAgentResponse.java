/*
 * Pairs a session UUID with an operation id; both are set once in the constructor and have no
 * setters, so the pair cannot change afterwards.
 */
package com.company.product.services.rts.rts.core.call;

public class CreateAgentResponse {

    private String sessionUuid;
    private String operationId;

    public CreateAgentResponse(String sessionUuid, String operationId) {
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
