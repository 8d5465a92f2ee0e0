/*
 * Answers a merge check with a can-merge flag and a message; both are fixed at construction and
 * can only be read.
 */
package com.company.product.services.job.management.core.call;

public class CanMergeJobServiceResponse {
    private boolean canMerge;
    private String message;

    public CanMergeJobServiceResponse(boolean canMerge, String message) {
        this.canMerge = canMerge;
        this.message = message;
    }

    public boolean isCanMerge() {
        return canMerge;
    }

    public String getMessage() {
        return message;
    }
}
