/*
 * Carries the single item to be destroyed, on top of the volatile-object-aware request base.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.VolatileObjectAwareRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;

//==========================================================================
public class DestroyVirtualMachineRequest extends VolatileObjectAwareRequest
{
    // Instance members.
    private SourceItem sourceItem;

    //-----------------------------------------------------------------------
    public DestroyVirtualMachineRequest(SourceItem sourceItem)
    {
        this.sourceItem = sourceItem;
    }

    //-----------------------------------------------------------------------
    public SourceItem getVirtualMachine()
    {
        // Despite the getter's name, this returns the SourceItem given to the constructor, typed
        // as SourceItem rather than VirtualMachine.
        return sourceItem;
    }
}
//==========================================================================
