/*
 * Asks for one discovery item to be refreshed, on top of the async-supported request base.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

//==========================================================================
public class RefreshRequest extends AsyncSupportedRequest
{
    // Instance members.
    private DiscoveryItem discoveryItem;

    //-----------------------------------------------------------------------
    public DiscoveryItem getDiscoveryItem()
    {
        return discoveryItem;
    }

    //-----------------------------------------------------------------------
    public RefreshRequest setDiscoveryItem(DiscoveryItem discoveryItem)
    {
        // Returns this so the item can be set in the same expression that creates the request;
        // until then getDiscoveryItem returns null.
        this.discoveryItem = discoveryItem;
        return this;
    }
}
//==========================================================================
