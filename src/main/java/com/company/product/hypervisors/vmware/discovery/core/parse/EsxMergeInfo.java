/*
 * Pairs a stored standalone ESX host with the identity info gathered for the same host from a VC
 * tree, so that a caller can merge the two.
 */
package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;

/**
 * For standalone hosts that are registered with VCs automatically
 */
public class EsxMergeInfo {
    /**
     * The stored host, which belongs to another discovery item.
     */
    private EsxHost mergee;
    private EsxIdentityInfo esxIdentityInfo;

    public EsxMergeInfo(EsxHost mergee, EsxIdentityInfo esxIdentityInfo) {
        this.mergee = mergee;
        this.esxIdentityInfo = esxIdentityInfo;
    }

    public EsxHost getMergee() {
        return mergee;
    }

    public EsxIdentityInfo getEsxIdentityInfo() {
        return esxIdentityInfo;
    }
}
