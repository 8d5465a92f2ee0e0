/*
 * Holds the final state reported by the Office 365 backup emulator. An instance either carries
 * only a state, as for a stopped job, or is a full result whose state is always SUCCEEDED, with
 * the backup object, copied sizes and savepoint UUIDs.
 */
package com.company.product.emulation.plugin.office365.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;

public class Office365MailboxBackupFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    private Office365PluginBackupObject bo;
    private long copied;
    private long copiedUncompressed;
    private String[] spUuid;
    private Job.JobState state;

    /**
     * Leaves the backup object and savepoint array null and both sizes zero; the emulator's
     * stopped report uses this form.
     */
    public Office365MailboxBackupFinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }

    public Office365MailboxBackupFinishedJobStateInfoImpl(Office365PluginBackupObject bo, long copied, long copiedUncompressed, String[] spUuid) {
        this.bo = bo;
        this.copied = copied;
        this.copiedUncompressed = copiedUncompressed;
        this.spUuid = spUuid;
        this.state = Job.JobState.SUCCEEDED;
    }

    @Override
    public Office365PluginBackupObject getBackupObject() {
        return bo;
    }

    public long getTotalCopied() {
        return copied;
    }

    public long getTotalCopiedUncompressed() {
        return copiedUncompressed;
    }

    public String[] getSavepointUuid() {
        // Returns the same array passed to the constructor, so a change a caller makes through it
        // is seen by every later reader.
        return spUuid;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return "";
    }
}
