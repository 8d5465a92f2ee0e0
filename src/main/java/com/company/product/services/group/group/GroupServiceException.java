/*
 * Marks failures of the group service; each of its four constructors hands its message, cause or
 * both to the generic service exception unchanged.
 */
package com.company.product.services.group.group;

import com.company.product.services.core.service.GenericServiceException;

public class GroupServiceException extends GenericServiceException {

    public GroupServiceException() {
    }

    public GroupServiceException(String message) {
        super(message);
    }

    public GroupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GroupServiceException(Throwable cause) {
        super(cause);
    }
}
