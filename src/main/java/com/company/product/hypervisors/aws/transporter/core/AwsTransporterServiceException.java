/*
 * Exception type thrown by the AWS transporter service, with the four usual constructor shapes
 * each forwarding to GenericServiceException.
 */
package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class AwsTransporterServiceException extends GenericServiceException {

    public AwsTransporterServiceException() {

        super();
    }

    public AwsTransporterServiceException( String message ) {

        super( message );
    }

    public AwsTransporterServiceException( String message, Throwable cause ) {

        super( message, cause );
    }

    /**
     * The service uses this form to wrap any caught Throwable as the cause.
     */
    public AwsTransporterServiceException( Throwable cause ) {

        super( cause );
    }
}
