/*
 * Holds the end state of a physical backup job for the progress listener. The one-argument
 * constructor records only a state, as the emulator does for a stopped job, and leaves the backup
 * object and savepoint array null and both byte counts zero. The four-argument constructor carries
 * the backup object, the byte counts and the savepoint uuids, and always sets the state to
 * SUCCEEDED.
 */
package com.company.product.emulation.plugin.physical.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;

public class PhysicalMachineBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private PhysicalPluginBackupObject bo;
    private long copied;
    private long copiedUncompressed;
    private String[] spUuid;
    private Job.JobState state;

    public PhysicalMachineBackupFinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }

    public PhysicalMachineBackupFinishedJobStateInfoImpl(PhysicalPluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
        this.bo = bo;
        this.copied = copied;
        this.copiedUncompressed = copiedUncompressed;
        this.spUuid = spUuid;

        this.state = Job.JobState.SUCCEEDED;
    }

    @Override
    public PhysicalPluginBackupObject getBackupObject() {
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

    public String getStateMessage() {
        // Returns an empty message whichever constructor built the object.
        return "";
    }



}
