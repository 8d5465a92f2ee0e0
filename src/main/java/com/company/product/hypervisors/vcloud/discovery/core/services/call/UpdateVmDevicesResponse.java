package com.company.product.hypervisors.vcloud.discovery.core.services.call;

/**
 * Result of updating the devices of a VM.
 */
public class UpdateVmDevicesResponse {

    private UpdateVmDisksResponse disksUpdateResponse;

    /**
     * Both NVDIMM flags are fixed at construction. The disks response is not final, but no setter
     * exists.
     */
    private final boolean hasNvdimmController;
    private final boolean hasNvdimmModule;

    /**
     * The disks response is stored as given and may be null.
     */
    public UpdateVmDevicesResponse(UpdateVmDisksResponse disksUpdateResponse, boolean hasNvdimmController, boolean hasNvdimmModule) {
        this.disksUpdateResponse = disksUpdateResponse;
        this.hasNvdimmController = hasNvdimmController;
        this.hasNvdimmModule = hasNvdimmModule;
    }

    /**
     * @return result of updating the VM's disks.
     */
    public UpdateVmDisksResponse getDisksUpdateResponse() {
        return disksUpdateResponse;
    }

    /**
     * @return true if an NVDIMM controller was found, false otherwise.
     */
    public boolean isHasNvdimmController() {
        return hasNvdimmController;
    }

    /**
     * @return true if an NVDIMM module was found, false otherwise.
     */
    public boolean isHasNvdimmModule() {
        return hasNvdimmModule;
    }
}
