/*
 * Checked exception, since it extends Exception. Its four constructors pass message and cause
 * straight to Exception, so getMessage and getCause behave as they do there.
 */
package com.company.product.api.services.group;

/**
 * Thrown by the remote API of groups.
 */
@SuppressWarnings("serial")
public class GroupManagementException extends Exception {
    public GroupManagementException() {
    }

    public GroupManagementException(String message) {
        super(message);
    }

    public GroupManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public GroupManagementException(Throwable cause) {
        super(cause);
    }
}
