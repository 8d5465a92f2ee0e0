/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum VirtualDeviceConfigSpecOperation {
    ADD("add"),
    REMOVE("remove"),
    EDIT("edit");

    private final String value;

    VirtualDeviceConfigSpecOperation(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static VirtualDeviceConfigSpecOperation fromValue(String v) {
        for (VirtualDeviceConfigSpecOperation c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
