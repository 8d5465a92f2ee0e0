/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The samples of one metric of an entity, comma-separated.
 */
public class PerfMetricSeriesCSV {
    public PerfMetricId id;
    public String value;

    /**
     * No setters here, unlike the library.
     */
    public PerfMetricId getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
