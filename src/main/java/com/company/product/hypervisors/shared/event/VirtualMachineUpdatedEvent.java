/*
 * Carries a virtual machine's vid, name and IP address list in an event whose annotation marks it
 * transient and silent. The constructor keeps the values as given, including the list, which is
 * not copied. The getters return those same references, so later changes to the caller's list are
 * visible through getIpAddresses.
 */
package com.company.product.hypervisors.shared.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(
        uuid = "F1883401FA074954B1D3C6FEFD3E52D5",
        id = "vm.updated",
        isTransient = true,
        isSilent = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VirtualMachineUpdatedEvent extends AbstractEvent {

    private String vmVid;
    private String vmName;
    private List<String> ipAddresses;

    public VirtualMachineUpdatedEvent(String vmVid, String vmName, List<String> ipAddresses) {
        this.vmVid = vmVid;
        this.vmName = vmName;
        this.ipAddresses = ipAddresses;
    }

    public String getVmVid() {
        return vmVid;
    }

    public String getVmName() {
        return vmName;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }
}
