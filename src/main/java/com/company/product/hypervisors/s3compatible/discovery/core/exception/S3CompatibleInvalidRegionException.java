/*
 * Checked exception wrapping one discovery item, stored at construction and exposed through
 * getExpiredDi; like its siblings it carries no message text or cause.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

public class S3CompatibleInvalidRegionException extends Exception {

    private final S3CompatibleDiscoveryItem expiredDi;

    public S3CompatibleInvalidRegionException(S3CompatibleDiscoveryItem expiredDi) {
        this.expiredDi = expiredDi;
    }

    public S3CompatibleDiscoveryItem getExpiredDi() {
        return expiredDi;
    }

}
