/*
 * A checked exception of the S3-compatible discovery API. The no-argument constructor leaves both
 * message and cause null. The cause-only constructor takes its message from the cause's toString.
 */
package com.company.product.api.hypervisors.s3compatible.discovery;

/**
 * Thrown by the remote API of the S3-compatible storage discovery.
 */
@SuppressWarnings("serial")
public class S3CompatibleDiscoveryException extends Exception {
    public S3CompatibleDiscoveryException() {
    }

    public S3CompatibleDiscoveryException(String message) {
        super(message);
    }

    public S3CompatibleDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public S3CompatibleDiscoveryException(Throwable cause) {
        super(cause);
    }
}
