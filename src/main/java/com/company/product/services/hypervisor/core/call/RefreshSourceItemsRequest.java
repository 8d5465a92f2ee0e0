/*
 * Carries a collection of source items to refresh together with a StopListener supplied by the
 * caller. Both come in through the constructor and can be replaced later through setters that
 * return this for chaining.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.SourceItem;

import java.util.Collection;

//==========================================================================
public class RefreshSourceItemsRequest
{
    // Instance members.
    private Collection<SourceItem> sourceItems;
    /**
     * Kept alongside the items so one request object hands both to its receiver.
     */
    private StopListener stopListener;

    //-----------------------------------------------------------------------
    public Collection<SourceItem> getSourceItems()
    {
        return sourceItems;
    }

    //-----------------------------------------------------------------------
    public StopListener getStopListener()
    {
        return stopListener;
    }

    //-----------------------------------------------------------------------
    public RefreshSourceItemsRequest setSourceItems(Collection<SourceItem> sourceItems)
    {
        // Stores the caller's collection reference itself, so later changes the caller makes to it
        // are seen through getSourceItems.
        this.sourceItems = sourceItems;
        return this;
    }

    //-----------------------------------------------------------------------
    public RefreshSourceItemsRequest setStopListener(StopListener stopListener)
    {
        this.stopListener = stopListener;
        return this;
    }

    //-----------------------------------------------------------------------
    public RefreshSourceItemsRequest(Collection<SourceItem> sourceItems, StopListener stopListener)
    {
        // Either argument may be null and is stored as given.
        this.sourceItems = sourceItems;
        this.stopListener = stopListener;
    }
}
//==========================================================================
