/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum VirtualMachineToolsStatus {
    TOOLS_NOT_INSTALLED("toolsNotInstalled"),
    TOOLS_NOT_RUNNING("toolsNotRunning"),
    TOOLS_OLD("toolsOld"),
    TOOLS_OK("toolsOk");

    private final String value;

    VirtualMachineToolsStatus(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static VirtualMachineToolsStatus fromValue(String v) {
        for (VirtualMachineToolsStatus c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
