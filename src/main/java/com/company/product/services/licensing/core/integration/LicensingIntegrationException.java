/*
 * Checked exception for licensing integration failures. Each constructor only forwards its
 * arguments to Exception, and the shared checkLimitedItemUsage wraps any Throwable through the
 * cause-only form.
 */
package com.company.product.services.licensing.core.integration;

/**
 * Thrown in case of a licensing integration failure.
 */
@SuppressWarnings("serial")
public class LicensingIntegrationException extends Exception {
    public LicensingIntegrationException() {
    }

    public LicensingIntegrationException(String message) {
        super(message);
    }

    public LicensingIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensingIntegrationException(Throwable cause) {
        super(cause);
    }

    /**
     * When false, the flags turn off suppressed-exception recording or stack-trace filling.
     */
    public LicensingIntegrationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
