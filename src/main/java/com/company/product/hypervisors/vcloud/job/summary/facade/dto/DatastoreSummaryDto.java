/*
 * Carries the size, free space, location and type of one datastore for a job summary. It is a
 * plain mutable holder with no validation, so any field may be null.
 */
package com.company.product.hypervisors.vcloud.job.summary.facade.dto;

public class DatastoreSummaryDto {
    private Long size;
    private Long free;
    private String location;
    private String type;

    public Long getSize() {
        return size;
    }

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * DatastoreSummaryDto().setSize(s).setFree(f).
     */
    public DatastoreSummaryDto setSize(Long size) {
        this.size = size;
        return this;
    }

    public Long getFree() {
        return free;
    }

    public DatastoreSummaryDto setFree(Long free) {
        this.free = free;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public DatastoreSummaryDto setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getType() {
        return type;
    }

    public DatastoreSummaryDto setType(String type) {
        this.type = type;
        return this;
    }
}
