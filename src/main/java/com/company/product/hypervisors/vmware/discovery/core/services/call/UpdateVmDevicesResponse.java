package com.company.product.hypervisors.vmware.discovery.core.services.call;

/**
 * Combines an UpdateVmDisksResponse with two NVDIMM flags, one for a controller and one for a
 * module. Only the constructor sets the three values, since there are no setters, though only the
 * two flags are declared final.
 */
public class UpdateVmDevicesResponse {
    private UpdateVmDisksResponse disksUpdateResponse;

    private final boolean hasNvdimmController;
    private final boolean hasNvdimmModule;

    public UpdateVmDevicesResponse(UpdateVmDisksResponse disksUpdateResponse,
                                   boolean hasNvdimmController, boolean hasNvdimmModule) {
        this.disksUpdateResponse = disksUpdateResponse;
        this.hasNvdimmController = hasNvdimmController;
        this.hasNvdimmModule = hasNvdimmModule;
    }

    public UpdateVmDisksResponse getDisksUpdateResponse() {
        return disksUpdateResponse;
    }

    public boolean isHasNvdimmController() {
        return hasNvdimmController;
    }

    public boolean isHasNvdimmModule() {
        return hasNvdimmModule;
    }
}
