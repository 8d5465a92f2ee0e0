/*
 * Holds the outcome of a finished backup copy job. One constructor records just a state, leaving
 * the backup object and savepoint array null and both byte counts 0. The other records the copied
 * data and fixes the state to SUCCEEDED. The incomplete-savepoint flag starts false, and its
 * setter returns this for chaining.
 */
package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public class BackupCopyFinishedJobStateInfoImpl implements BackupCopyFinishedJobStateInfo
{
	@Override
	public AbstractPluginBackupObject getBackupObject()
	{
		return bo;
	}

	@Override
	public long getTotalCopied()
	{
		return copied;
	}
	
	public long getTotalCopiedUncompressed()
	{
		return copiedUncompressed;
	}

	public String[] getSavepointUuid()
	{
		return spUuid;
	}

	@Override
	public Job.JobState getState()
	{
		return state;
	}

	public String getStateMessage()
	{
		// Always empty, whatever the state.
		return "";
	}
	
	private AbstractPluginBackupObject bo;
	private long copied;
	private long copiedUncompressed;
	private String[] spUuid;
	private Job.JobState state;
	private boolean incompleteSavepoint;

	public BackupCopyFinishedJobStateInfoImpl(Job.JobState state)
	{
		this.state = state;
	}
	
	public BackupCopyFinishedJobStateInfoImpl(AbstractPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid)
	{
		this.bo = bo;
		this.copied = copied;
		this.copiedUncompressed = copiedUncompressed;
		// Stored as given without copying, so later changes the caller makes to the array show
		// through getSavepointUuid.
		this.spUuid = spUuid;
		this.state = Job.JobState.SUCCEEDED;
	}
	
	public boolean isIncompleteSavepoint()
	{
		return incompleteSavepoint;
	}
	
	public BackupCopyFinishedJobStateInfoImpl setIncompleteSavepoint(boolean incompleteSavepoint)
	{
		this.incompleteSavepoint = incompleteSavepoint;
		return this;
	}

}
