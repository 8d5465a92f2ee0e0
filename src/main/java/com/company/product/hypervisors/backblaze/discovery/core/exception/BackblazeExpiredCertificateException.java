/*
 * Checked exception that carries the discovery item it was built with, so a handler can reach that
 * item through getExpiredDi. No message or cause is set, and the stored item may be null.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

public class BackblazeExpiredCertificateException extends Exception {

    private BackblazeDiscoveryItem expiredDi;

    public BackblazeExpiredCertificateException(BackblazeDiscoveryItem expiredDi) {
        this.expiredDi = expiredDi;
    }

    public BackblazeDiscoveryItem getExpiredDi() {
        return expiredDi;
    }
}
