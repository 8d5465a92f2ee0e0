package com.company.product.hypervisors.s3compatible.discovery.core.exception;

/**
 * Thrown when something goes wrong with S3Compatible Client
 *
 */

public class S3CompatibleClientServiceException extends Exception {

    /**
     * Checked, message only and no cause, so put failure details into the text.
     */
    public S3CompatibleClientServiceException(String message) {
        super(message);
    }

}
