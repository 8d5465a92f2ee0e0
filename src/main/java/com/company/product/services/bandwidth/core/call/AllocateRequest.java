/*
 * Holds the inputs of one allocation call in a mutable bean whose setters return the same
 * instance, so a caller can build it in one chained expression; nothing is validated, so any field
 * left unset stays null.
 */
package com.company.product.services.bandwidth.core.call;

/**
 * Parameters of a bandwidth allocation call, kept in a single container.
 */
public class AllocateRequest {
    private String targetVid;
    private String requestUuid;

    /**
     * Priority and weight are interfaces; this class only stores them, and ordering is left to the
     * RequestPriority compareTo implementation.
     */
    private RequestPriority priority;
    private RequestWeight weight;

    public AllocateRequest() {}

    public String getTargetVid() {
        return targetVid;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public RequestPriority getPriority() {
        return priority;
    }

    public RequestWeight getWeight() {
        return weight;
    }

    public AllocateRequest setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    public AllocateRequest setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
        return this;
    }

    public AllocateRequest setPriority(RequestPriority priority) {
        this.priority = priority;
        return this;
    }

    public AllocateRequest setWeight(RequestWeight weight) {
        this.weight = weight;
        return this;
    }
}
