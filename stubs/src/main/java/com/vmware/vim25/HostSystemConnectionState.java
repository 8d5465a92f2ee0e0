/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum HostSystemConnectionState {
    CONNECTED("connected"),
    NOT_RESPONDING("notResponding"),
    DISCONNECTED("disconnected");

    private final String value;

    HostSystemConnectionState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static HostSystemConnectionState fromValue(String v) {
        for (HostSystemConnectionState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
