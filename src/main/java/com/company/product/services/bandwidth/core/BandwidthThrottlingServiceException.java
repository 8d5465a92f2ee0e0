/*
 * Wraps failures of the bandwidth throttling service; each constructor passes its message, its
 * cause or both to GenericServiceException.
 */
package com.company.product.services.bandwidth.core;

import com.company.product.services.core.service.GenericServiceException;

public class BandwidthThrottlingServiceException extends GenericServiceException {

    public BandwidthThrottlingServiceException() {
        super();
    }

    public BandwidthThrottlingServiceException(String message) {
        super(message);
    }

    public BandwidthThrottlingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * BandwidthThrottlingService uses this form to wrap the caught Throwable as the cause.
     */
    public BandwidthThrottlingServiceException(Throwable cause) {
        super(cause);
    }
}
