/*
 * Wraps failures thrown by ProductUsageService.createAndSendProductUsageBundle. Each constructor
 * forwards its message and cause to GenericServiceException.
 */
package com.company.product.services.productusage;

import com.company.product.services.core.service.GenericServiceException;

public class ProductUsageServiceException extends GenericServiceException
{
    public ProductUsageServiceException()
    {
    }

    public ProductUsageServiceException(String message)
    {
        super(message);
    }

    public ProductUsageServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ProductUsageServiceException(Throwable cause)
    {
        super(cause);
    }
}
