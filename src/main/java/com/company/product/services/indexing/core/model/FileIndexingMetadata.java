/*
 * Plain holder for the details of an indexing run: savepoint UUID, job id and name, VM name and
 * version. The setters return this for chaining, and jobId is a primitive, so it reads 0 until it
 * is set.
 */
package com.company.product.services.indexing.core.model;

import lombok.Data;

@Data
public class FileIndexingMetadata {
	private String savepointUuid;
	private long jobId;
	private String jobName;
	private String vmName;
	private String version;
	
	public FileIndexingMetadata setSavepointUuid(String savepointUuid) {
		this.savepointUuid = savepointUuid;
		return this;
	}

	public FileIndexingMetadata setJobId(long jobId) {
		this.jobId = jobId;
		return this;
	}

	public FileIndexingMetadata setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}

	public FileIndexingMetadata setVmName(String vmName) {
		this.vmName = vmName;
		return this;
	}

	public FileIndexingMetadata setVersion(String version) {
		this.version = version;
		return this;
	}
}
