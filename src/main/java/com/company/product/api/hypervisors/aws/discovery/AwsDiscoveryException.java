/*
 * Checked exception of the AWS discovery API; its four constructors pass a message, a cause, both
 * or neither straight to Exception.
 */
package com.company.product.api.hypervisors.aws.discovery;

/**
 * Thrown by the remote API of the AWS discovery.
 */
@SuppressWarnings("serial")
public class AwsDiscoveryException extends Exception {
    public AwsDiscoveryException() {
    }

    public AwsDiscoveryException(String message) {
        super(message);
    }

    public AwsDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public AwsDiscoveryException(Throwable cause) {
        super(cause);
    }
}
