/*
 * Holds the final state a NAS backup job reports: either a bare terminal state, or, on success,
 * the backup object, copied byte counts and savepoint identifiers, all of which the getters return
 * as stored.
 */
package com.company.product.emulation.plugin.nas.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;

public class FileShareBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo{
	private long copied;
	private long copiedUncompressed;
	private Job.JobState state;
	private String[] spUuid;
	private NasPluginBackupObject bo;

	//failed, stopped
	public FileShareBackupFinishedJobStateInfoImpl(Job.JobState state) {
		this.state = state;
	}

	/**
	 * The state is fixed to SUCCEEDED here, so a result that carries byte counts cannot carry any
	 * other state.
	 */
	public FileShareBackupFinishedJobStateInfoImpl(NasPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
		this.bo = bo;
		this.copied=copied;
		this.copiedUncompressed = copiedUncompressed;
		this.spUuid = spUuid;
		this.state = Job.JobState.SUCCEEDED;
	}

	@Override
	public NasPluginBackupObject getBackupObject() {
		return bo;
	}

	public long getTotalCopied() {
		return copied;
	}

	public long getTotalCopiedUncompressed() {
		return copiedUncompressed;
	}

	public String[] getSavepointUuid() {
		return spUuid;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}

	/**
	 * The message is empty for every state, including failed and stopped results.
	 */
	public String getStateMessage() {
		return "";
	}

}
