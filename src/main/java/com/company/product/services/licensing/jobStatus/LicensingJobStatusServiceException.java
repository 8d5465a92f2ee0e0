/*
 * Exception the job status service throws around any failure in lookup, removal or saving; each
 * constructor passes its arguments to the parent.
 */
package com.company.product.services.licensing.jobStatus;

import com.company.product.services.core.service.GenericServiceException;

public class LicensingJobStatusServiceException extends GenericServiceException
{
	public LicensingJobStatusServiceException()
	{
	}

	public LicensingJobStatusServiceException(String message)
	{
		super(message);
	}

	public LicensingJobStatusServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public LicensingJobStatusServiceException(Throwable cause)
	{
		super(cause);
	}
}
