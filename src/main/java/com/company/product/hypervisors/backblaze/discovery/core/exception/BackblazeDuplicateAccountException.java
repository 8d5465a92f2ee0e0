/*
 * Checked exception that carries the discovery item it was built with, so a handler can reach that
 * item through getExistingDi. No message or cause is set, and the stored item may be null if null
 * was passed.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

public class BackblazeDuplicateAccountException extends Exception {
    
    private BackblazeDiscoveryItem existingDi;

    public BackblazeDuplicateAccountException(BackblazeDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public BackblazeDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
