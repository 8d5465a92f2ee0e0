/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25;

public class PerfQuerySpec {
    public ManagedObjectReference entity;
    public Integer intervalId;
    public String format;
    public Integer maxSample;
    public PerfMetricId[] metricId;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference entity) {
        this.entity = entity;
    }

    public Integer getIntervalId() {
        return intervalId;
    }

    public void setIntervalId(Integer intervalId) {
        this.intervalId = intervalId;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Integer getMaxSample() {
        return maxSample;
    }

    public void setMaxSample(Integer maxSample) {
        this.maxSample = maxSample;
    }

    public PerfMetricId[] getMetricId() {
        return metricId;
    }

    public void setMetricId(PerfMetricId[] metricId) {
        this.metricId = metricId;
    }
}
