/*
 * Checked exception for failures in the AWS client code. Like GenericServiceException, it can
 * carry a message, a cause, both or neither.
 */
package com.company.product.hypervisors.aws.util;

import com.company.product.services.core.service.GenericServiceException;

public class AwsClientException extends GenericServiceException {
    public AwsClientException() {
        super();
    }

    public AwsClientException(String message) {
        super(message);
    }

    public AwsClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AwsClientException(Throwable cause) {
        super(cause);
    }
}
