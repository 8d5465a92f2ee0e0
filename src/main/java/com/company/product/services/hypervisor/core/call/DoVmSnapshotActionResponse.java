/*
 * Reports the outcome of a snapshot action, with the resulting snapshot id and a failure reason as
 * optional extras. The static succeeded and failed factories create an instance with the result
 * already set, and every setter returns this, so a response can be built in one chain, for example
 * failed().setReason(text).
 */
package com.company.product.services.hypervisor.core.call;

//==========================================================================
public class DoVmSnapshotActionResponse
{
    //-----------------------------------------------------------------------
    public enum RESULT
    {
        /**
         * Only two outcomes; a response created with new and never given a result holds null,
         * which is neither of them.
         */
        SUCCEEDED,
        FAILED
    }

    // Instance members.
    private RESULT result;
    private String snapshotId;
    private String reason;

    //-----------------------------------------------------------------------
    public boolean isSucceeded()
    {
        // Calls equals on the constant rather than on the field, so a response whose result was
        // never set returns false here and from isFailed instead of throwing.
        return RESULT.SUCCEEDED.equals(result);
    }

    //-----------------------------------------------------------------------
    public boolean isFailed()
    {
        return RESULT.FAILED.equals(result);
    }

    //-----------------------------------------------------------------------
    public static DoVmSnapshotActionResponse succeeded()
    {
        return new DoVmSnapshotActionResponse().setResult(RESULT.SUCCEEDED);
    }

    //-----------------------------------------------------------------------
    public static DoVmSnapshotActionResponse failed()
    {
        return new DoVmSnapshotActionResponse().setResult(RESULT.FAILED);
    }

    //-----------------------------------------------------------------------
    public RESULT getResult()
    {
        return result;
    }

    //-----------------------------------------------------------------------
    public DoVmSnapshotActionResponse setResult(RESULT result)
    {
        this.result = result;
        return this;
    }

    //-----------------------------------------------------------------------
    public String getSnapshotId()
    {
        return snapshotId;
    }

    //-----------------------------------------------------------------------
    public DoVmSnapshotActionResponse setSnapshotId(String snapshotId)
    {
        // Returns this so the id can be attached right after a factory call, as in
        // succeeded().setSnapshotId(id).
        this.snapshotId = snapshotId;
        return this;
    }

    //-----------------------------------------------------------------------
    public String getReason()
    {
        return reason;
    }

    //-----------------------------------------------------------------------
    public DoVmSnapshotActionResponse setReason(String reason)
    {
        this.reason = reason;
        return this;
    }
}
//==========================================================================
