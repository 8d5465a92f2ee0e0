/*
 * Groups collected host information by hypervisor type, one list of HostInfo per
 * CommonConstants.HvType key. The map is supplied once through the constructor and the getter
 * returns that same reference, so changes made to it by either side are visible to the other.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.util.List;
import java.util.Map;

//==========================================================================
public class CollectSupportInformationForHypervisorHostsResponse
{
    // Instance members.
    private Map<CommonConstants.HvType, List<HostInfo>> hostInfo;

    //-----------------------------------------------------------------------
    public CollectSupportInformationForHypervisorHostsResponse(Map<CommonConstants.HvType, List<HostInfo>> hostInfo)
    {
        this.hostInfo = hostInfo;
    }

    //-----------------------------------------------------------------------
    public Map<CommonConstants.HvType, List<HostInfo>> getHostInfo()
    {
        return hostInfo;
    }
}
//==========================================================================
