/*
 * Carries the outcome of a stop-all request: a success flag and the names of operations still
 * remaining. Values come from the constructor or from setters that return this, so setter calls
 * can be chained.
 */
package com.company.product.services.util.operation.call;

import java.util.List;

public class StopAllResponse {

    private boolean success;
    /**
     * Kept exactly as passed in, with no copy, so later changes to the caller's list show through
     * the getter.
     */
    private List<String> remainingOperationNames;

    public StopAllResponse(boolean success, List<String> remainingOperationNames) {
        this.success = success;
        this.remainingOperationNames = remainingOperationNames;
    }

    public List<String> getRemainingOperationNames() {
        return remainingOperationNames;
    }

    public StopAllResponse setRemainingOperationNames(List<String> remainingOperationNames) {
        this.remainingOperationNames = remainingOperationNames;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public StopAllResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

}
