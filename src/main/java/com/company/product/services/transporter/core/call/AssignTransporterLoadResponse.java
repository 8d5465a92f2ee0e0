/*
 * Outcome of a load assignment: a RESULT status, a map from Long id to the allocated
 * LoadDetailsHolder, and a request id. It can be built complete through the three-argument
 * constructor, or empty through the no-argument one and then filled by chained setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;

import java.util.Map;

@SuppressWarnings( { "MismatchedQueryAndUpdateOfCollection" })
public class AssignTransporterLoadResponse {

    public static enum RESULT {
        SATISFIED,
        STOPPED,
        CANCELLED,
        TIMED_OUT,
        ERROR,
        OTHER
    }

    private RESULT                              result;
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    private Long                                requestId;

    public AssignTransporterLoadResponse(
        final RESULT result,
        final Map<Long, LoadDetailsHolder> allocatedLoad,
        final Long requestId
    ) {
        this.result = result;
        this.allocatedLoad = allocatedLoad;
        this.requestId = requestId;
    }

    // Looks the id up in allocatedLoad after boxing it to Long. It returns null for an id with no
    // entry and throws NullPointerException if no map was ever set, for example after the
    // no-argument constructor.
    public LoadDetailsHolder getAllocatedLoadFor(long id) {
        return allocatedLoad.get(id);
    }

    public AssignTransporterLoadResponse setResult(final RESULT result) {
        this.result = result;

        return this;
    }

    public AssignTransporterLoadResponse setAllocatedLoad(
        final Map<Long, LoadDetailsHolder> allocatedLoad
    ) {
        this.allocatedLoad = allocatedLoad;

        return this;
    }

    public AssignTransporterLoadResponse setRequestId(final Long requestId) {
        this.requestId = requestId;

        return this;
    }

    public RESULT getResult() {
        return result;
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public Long getRequestId() {
        return requestId;
    }

    public AssignTransporterLoadResponse() {
    }
}
