/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum ManagedEntityStatus {
    GRAY("gray"),
    GREEN("green"),
    YELLOW("yellow"),
    RED("red");

    private final String value;

    ManagedEntityStatus(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ManagedEntityStatus fromValue(String v) {
        for (ManagedEntityStatus c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
