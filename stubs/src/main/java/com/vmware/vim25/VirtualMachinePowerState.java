/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum VirtualMachinePowerState {
    POWERED_OFF("poweredOff"),
    POWERED_ON("poweredOn"),
    SUSPENDED("suspended");

    private final String value;

    VirtualMachinePowerState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static VirtualMachinePowerState fromValue(String v) {
        for (VirtualMachinePowerState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
