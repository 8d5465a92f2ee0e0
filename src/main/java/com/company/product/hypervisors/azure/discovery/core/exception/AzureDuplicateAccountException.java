/*
 * Checked exception with no message that gives the caller the already existing discovery item,
 * read back through getExistingDi.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;

public class AzureDuplicateAccountException extends Exception {
    private AzureDiscoveryItem existingDi;

    public AzureDuplicateAccountException(AzureDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public AzureDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
