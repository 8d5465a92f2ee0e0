/*
 * Pairs the Volume and NetworkInterface lists from one discovery step so they can be returned
 * together, and the constructor keeps the given list references. The networkInterfaces field is
 * package-visible, so code in this package can read it directly as well as through the getter.
 */
package com.company.product.hypervisors.aws.discovery.core.util.call;

import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;

import java.util.List;

public class DiscoverVolumesAndNetworkInterfacesResponse {
    private List<Volume> volumes;
    List<NetworkInterface> networkInterfaces;

    public DiscoverVolumesAndNetworkInterfacesResponse(List<Volume> volumes,
                                                       List<NetworkInterface> networkInterfaces) {
        this.volumes = volumes;
        this.networkInterfaces = networkInterfaces;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    public List<NetworkInterface> getNetworkInterfaces() {
        return networkInterfaces;
    }
}
