/*
 * Checked exception that holds an existing HypervDiscoveryItem for the catcher to read back; no
 * message or cause is ever set.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

public class DuplicateHypervHostException extends Exception {

    private HypervDiscoveryItem existingDi;

    public DuplicateHypervHostException(HypervDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public HypervDiscoveryItem getExistingDi() {
        return existingDi;
    }

}
