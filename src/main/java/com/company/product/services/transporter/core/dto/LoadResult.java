package com.company.product.services.transporter.core.dto;

/**
 * Contains the identifier and description of a load request
 */
public class LoadResult {
    /**
     * Identifier of the request
     */
    private final long requestId;

    /**
     * Stored as given; the constructor does not reject null.
     */
    private final RequestDescription requestDescription;

    public LoadResult(long requestId, RequestDescription requestDescription) {
        this.requestId = requestId;
        this.requestDescription = requestDescription;
    }

    public long getRequestId() {
        return requestId;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }
}
