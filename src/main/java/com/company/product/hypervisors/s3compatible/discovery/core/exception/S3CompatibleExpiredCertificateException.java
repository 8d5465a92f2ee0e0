/*
 * Checked exception holding the discovery item given to its constructor, which getExpiredDi hands
 * back; no message or cause is set, so callers read the item instead.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

public class S3CompatibleExpiredCertificateException extends Exception {

    private final S3CompatibleDiscoveryItem expiredDi;

    public S3CompatibleExpiredCertificateException(S3CompatibleDiscoveryItem expiredDi) {
        this.expiredDi = expiredDi;
    }

    public S3CompatibleDiscoveryItem getExpiredDi() {
        return expiredDi;
    }

}
