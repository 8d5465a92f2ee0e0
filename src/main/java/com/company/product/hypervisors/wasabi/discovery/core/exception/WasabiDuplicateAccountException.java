/*
 * Checked exception carrying the discovery item it was built with, which a catcher reads through
 * getExistingDi. It sets no message or cause.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;

public class WasabiDuplicateAccountException extends Exception {
    private WasabiDiscoveryItem existingDi;

    public WasabiDuplicateAccountException(WasabiDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public WasabiDiscoveryItem getExistingDi() {
        return this.existingDi;
    }
}
