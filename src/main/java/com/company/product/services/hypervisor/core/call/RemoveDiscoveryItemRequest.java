/*
 * Describes the removal of a discovery item together with two flags about its transporter, one to
 * remove it and one to uninstall it. All three values are fixed in the constructor, since there
 * are no setters.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

//==========================================================================
public class RemoveDiscoveryItemRequest
{
    // Instance members.
    private DiscoveryItem discoveryItem;
    private boolean removeTransporter;
    private boolean uninstallTransporter;

    //-----------------------------------------------------------------------
    public RemoveDiscoveryItemRequest(DiscoveryItem discoveryItem, boolean removeTransporter,
        boolean uninstallTransporter)
    {
        // The flags are stored separately, so any of the four combinations, such as uninstall
        // without remove, can be requested.
        this.discoveryItem = discoveryItem;
        this.removeTransporter = removeTransporter;
        this.uninstallTransporter = uninstallTransporter;
    }

    //-----------------------------------------------------------------------
    public DiscoveryItem getDiscoveryItem()
    {
        return discoveryItem;
    }

    //-----------------------------------------------------------------------
    public boolean isUninstallTransporter()
    {
        return uninstallTransporter;
    }

    //-----------------------------------------------------------------------
    public boolean isRemoveTransporter()
    {
        return removeTransporter;
    }
}
//==========================================================================
