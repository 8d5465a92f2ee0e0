/*
 * Checked exception that carries a discovery item, passed in at construction and returned
 * unchanged by getExistingDi; it sets no message or cause of its own.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

public class S3CompatibleDuplicateAccountException extends Exception {

    private final S3CompatibleDiscoveryItem existingDi;

    public S3CompatibleDuplicateAccountException(S3CompatibleDiscoveryItem existingDi) {
        this.existingDi = existingDi;
    }

    public S3CompatibleDiscoveryItem getExistingDi() {
        return existingDi;
    }

}
