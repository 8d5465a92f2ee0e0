/*
 * Collects the parameters for locking a source object for processing: who owns the lock, why it is
 * taken, what is locked, whether it is exclusive and whether it is bound to a thread. It can be
 * filled either by the five-argument constructor or by the no-argument constructor followed by
 * chained setters, each returning this. The class only stores these values; their meaning is
 * decided by the code that receives the request.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

//==========================================================================
public class LockSourceItemForProcessingRequest
{
    // Instance members.
    private LockOwner lockOwner;
    private LockingConstants.LOCK_REASON lockReason;
    private Identifiable sourceObject;
    /**
     * False by default when the no-argument constructor is used and setExclusive is not called.
     */
    private boolean exclusive;
    /**
     * Likewise false by default; the two flags are independent and any combination of them can be
     * set.
     */
    private boolean bindToThread;

    //-----------------------------------------------------------------------
    public LockOwner getLockOwner()
    {
        return lockOwner;
    }

    //-----------------------------------------------------------------------
    public LockingConstants.LOCK_REASON getLockReason()
    {
        return lockReason;
    }

    //-----------------------------------------------------------------------
    public Identifiable getSourceObject()
    {
        return sourceObject;
    }

    //-----------------------------------------------------------------------
    public boolean isExclusive()
    {
        return exclusive;
    }

    //-----------------------------------------------------------------------
    public boolean isBindToThread()
    {
        return bindToThread;
    }

    //-----------------------------------------------------------------------
    public LockSourceItemForProcessingRequest setLockOwner(LockOwner lockOwner)
    {
        this.lockOwner = lockOwner;
        return this;
    }

    //-----------------------------------------------------------------------
    public LockSourceItemForProcessingRequest setLockReason(LockingConstants.LOCK_REASON lockReason)
    {
        this.lockReason = lockReason;
        return this;
    }

    //-----------------------------------------------------------------------
    public LockSourceItemForProcessingRequest setSourceObject(Identifiable sourceObject)
    {
        this.sourceObject = sourceObject;
        return this;
    }

    //-----------------------------------------------------------------------
    public LockSourceItemForProcessingRequest setExclusive(boolean exclusive)
    {
        this.exclusive = exclusive;
        return this;
    }

    //-----------------------------------------------------------------------
    public LockSourceItemForProcessingRequest setBindToThread(boolean bindToThread)
    {
        this.bindToThread = bindToThread;
        return this;
    }

    //-----------------------------------------------------------------------
    public LockSourceItemForProcessingRequest(LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, Identifiable sourceObject,
        boolean exclusive, boolean bindToThread)
    {
        // Stores every argument as given, so a null owner, reason or source object passes through
        // unchanged.
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
        this.sourceObject = sourceObject;
        this.exclusive = exclusive;
        this.bindToThread = bindToThread;
    }

    //-----------------------------------------------------------------------
    public LockSourceItemForProcessingRequest()
    {
    }
}
//==========================================================================
