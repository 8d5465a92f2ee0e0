/*
 * Holds a tenant's name, identifier and remote flag, copied once from TenantInfo, along with
 * whether multitenancy is enabled.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.util.TenantInfo;

public class MtInfo {
    private boolean mtEnabled;

    private String name;
    private String tid;
    private boolean remoteTenant;


    public MtInfo( TenantInfo tenantInfo, boolean isMtEnabled){

        this.name = tenantInfo.getName();
        this.tid = tenantInfo.getIdentifier();
        mtEnabled = isMtEnabled;
        remoteTenant = tenantInfo.isRemoteTenant();
    }
}
