/*
 * The checked exception of the SMB deployment service. Its four constructors pass through to
 * GenericServiceException, and the implementation wraps library and agent failures as the cause.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.core.service.GenericServiceException;

public class SmbDeploymentServiceException extends GenericServiceException {

    public SmbDeploymentServiceException() {
    }

    public SmbDeploymentServiceException(String message) {
        super(message);
    }

    public SmbDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmbDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
