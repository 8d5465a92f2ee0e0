/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public enum PerfSummaryType {
    AVERAGE("average"),
    MAXIMUM("maximum"),
    MINIMUM("minimum"),
    LATEST("latest"),
    SUMMATION("summation"),
    NONE("none");

    private final String value;

    PerfSummaryType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static PerfSummaryType fromValue(String v) {
        for (PerfSummaryType c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
