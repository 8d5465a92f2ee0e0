/*
 * Carries the size, free space and location of one storage profile for a job summary, like the
 * datastore summary but without a type. Fields start null and are set without checks.
 */
package com.company.product.hypervisors.vcloud.job.summary.facade.dto;

public class StorageProfileSummaryDto {
    private Long size;
    private Long free;
    private String location;

    public String getLocation() {
        return location;
    }

    /**
     * Each setter returns this to allow chaining.
     */
    public StorageProfileSummaryDto setLocation(String location) {
        this.location = location;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public StorageProfileSummaryDto setSize(Long size) {
        this.size = size;
        return this;
    }

    public Long getFree() {
        return free;
    }

    public StorageProfileSummaryDto setFree(Long free) {
        this.free = free;
        return this;
    }
}
