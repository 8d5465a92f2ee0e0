/*
 * Request carrying a virtual machine identifier with the datacenter, vApp and storage profile that
 * go with it. It extends AsyncSupportedRequest. Only the constructor assigns the fields, and there
 * are no setters, so the values stay as they were built.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountVirtualMachineRequest extends AsyncSupportedRequest {
    private String morId;
    private VirtualDatacenter vdc;
    private Vapp vapp;
    private VdcStorageProfile storageProfile;

    /**
     * Each argument is stored exactly as given, with no null checks, so any of the four getters
     * can return null if the caller passed null.
     */
    public AccountVirtualMachineRequest(String morId, VirtualDatacenter vdc, Vapp vapp, VdcStorageProfile storageProfile) {
        this.morId = morId;
        this.vdc = vdc;
        this.vapp = vapp;
        this.storageProfile = storageProfile;
    }

    public String getMorId() {
        return morId;
    }

    public VirtualDatacenter getVdc() {
        return vdc;
    }

    public Vapp getVapp() {
        return vapp;
    }

    public VdcStorageProfile getStorageProfile() {
        return storageProfile;
    }
}
