package com.company.product.hypervisors.nutanix.discovery.core.parse;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

/**
 * Stores the outcome of a cluster uniqueness check
 */
public class UniquenessAssessmentResult {

    private RESULT result;
    private NutanixDiscoveryItem existingDi;    // set only for a duplicate, refers to the discovery item that already owns the cluster
    /**
     * NOTHING_FOUND also covers an empty uuid lookup; when several clusters share the uuid, only
     * the first one decides between MATCH_FOUND and DUPLICATE_FOUND.
     */
    public enum RESULT {
        NOTHING_FOUND,      // no cluster with the same uuid exists
        MATCH_FOUND,        // cluster exists under the same discovery item
        DUPLICATE_FOUND     // cluster exists under another discovery item
    }

    public UniquenessAssessmentResult(RESULT result, NutanixDiscoveryItem existingDi) {
        this.result = result;
        this.existingDi = existingDi;
    }

    public RESULT getResult() {
        return result;
    }

    public NutanixDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
