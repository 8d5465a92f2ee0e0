/*
 * Wraps the per-host information returned by a support-information collection over hosts. The
 * setter returns the same instance so a response can be created and filled in one chained
 * expression; the list is stored as given and stays null until the setter is called.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.util.List;

//==========================================================================
public class CollectSupportInformationForHostsResponse
{
    // Instance members.
    private List<HostInfo> hostInfoList;

    //-----------------------------------------------------------------------
    public CollectSupportInformationForHostsResponse setHostInfoList(List<HostInfo> hostInfoList)
    {
        this.hostInfoList = hostInfoList;
        return this;
    }

    //-----------------------------------------------------------------------
    public List<HostInfo> getHostInfoList()
    {
        return hostInfoList;
    }
}
//==========================================================================
