/*
 * Carries a storage container's size, free space and location for a job summary; the fields are
 * nullable Longs and a String, and setters return this for chaining.
 */
package com.company.product.hypervisors.nutanix.job.facade.dto;

public class StorageContainerSummaryDto {

	private Long size;
	private Long free;
	private String location;

	public Long getSize() {
		return size;
	}

	public StorageContainerSummaryDto setSize(final Long size) {
		this.size = size;
		return this;
	}

	public Long getFree() {
		return free;
	}

	public StorageContainerSummaryDto setFree(final Long free) {
		this.free = free;
		return this;
	}

	public String getLocation() {
		return location;
	}

	public StorageContainerSummaryDto setLocation(final String location) {
		this.location = location;
		return this;
	}
}
