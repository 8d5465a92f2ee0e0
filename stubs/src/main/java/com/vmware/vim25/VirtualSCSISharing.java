/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum VirtualSCSISharing {
    NO_SHARING("noSharing"),
    VIRTUAL_SHARING("virtualSharing"),
    PHYSICAL_SHARING("physicalSharing");

    private final String value;

    VirtualSCSISharing(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static VirtualSCSISharing fromValue(String v) {
        for (VirtualSCSISharing c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
