/*
 * A checked exception for a rejected S3-compatible endpoint. It shares no type with the two S3 API
 * exceptions other than Exception, so catching either of those does not catch this one.
 */
package com.company.product.api.hypervisors.s3compatible.inventory;

/**
 * The endpoint given for an S3-compatible account has no usable scheme, certificate or region.
 */
@SuppressWarnings("serial")
public class S3CompatibleInvalidEndpointException extends Exception {
    public S3CompatibleInvalidEndpointException() {
    }

    public S3CompatibleInvalidEndpointException(String message) {
        super(message);
    }

    public S3CompatibleInvalidEndpointException(String message, Throwable cause) {
        super(message, cause);
    }

    public S3CompatibleInvalidEndpointException(Throwable cause) {
        super(cause);
    }
}
