/*
 * Checked exception that allocate, deallocate and stop use to wrap any failure. Because it extends
 * Throwable directly, a catch of Exception does not catch it. Every constructor passes its
 * arguments to Throwable.
 */
package com.company.product.services.bandwidth.core;

public class BandwidthAllocationServiceException
        extends
            Throwable
{
    public BandwidthAllocationServiceException ()
    {
        super ();
    }

    public BandwidthAllocationServiceException (String message)
    {
        super (message);
    }

    public BandwidthAllocationServiceException (String message, Throwable cause)
    {
        super (message, cause);
    }

    public BandwidthAllocationServiceException (Throwable cause)
    {
        super (cause);
    }

    public BandwidthAllocationServiceException (String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super (message, cause, enableSuppression, writableStackTrace);
    }
}
