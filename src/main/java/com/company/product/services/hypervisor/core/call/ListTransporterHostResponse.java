/*
 * Holds the assigned transporter VIDs, passed in through the constructor and handed back by the
 * getter as the same list reference, so the class adds no copying or filtering of its own.
 */
package com.company.product.services.hypervisor.core.call;

import java.util.List;

//==========================================================================
public class ListTransporterHostResponse
{
    // Instance members.
    private List<String> assignedTransporterVids;

    //-----------------------------------------------------------------------
    public ListTransporterHostResponse(List<String> assignedTransporterVids)
    {
        this.assignedTransporterVids = assignedTransporterVids;
    }

    //-----------------------------------------------------------------------
    public List<String> getAssignedTransporterVids()
    {
        return assignedTransporterVids;
    }
}
//==========================================================================
