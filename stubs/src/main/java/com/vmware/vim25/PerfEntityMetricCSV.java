/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

/**
 * The samples of one entity in CSV form: one comma-separated series per metric.
 */
public class PerfEntityMetricCSV extends PerfEntityMetricBase {
    public String sampleInfoCSV;
    public PerfMetricSeriesCSV[] value;

    /**
     * No setters, unlike the library: assign the fields.
     */
    public String getSampleInfoCSV() {
        return sampleInfoCSV;
    }

    public PerfMetricSeriesCSV[] getValue() {
        return value;
    }
}
