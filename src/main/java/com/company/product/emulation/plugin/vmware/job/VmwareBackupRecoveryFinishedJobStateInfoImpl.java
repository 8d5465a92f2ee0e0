/*
 * Holds the outcome of a finished backup-recovery job: its state, a message, the copied totals
 * and, optionally, the recovered virtual machine. One of two constructors sets the fields, and the
 * getters only read them afterwards.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.vmware.vim25.mo.VirtualMachine;

public class VmwareBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
    private long total;
    private long totalUncompressed;
    private String msg;
    private Job.JobState state;
    private VirtualMachine vm;

    public VmwareBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed,
            Job.JobState state, String msg) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.msg = msg;
        this.state = state;
    }

    /**
     * Used when a recovered VM exists. The message is set to an empty string here, so
     * getStateMessage does not return null on this path.
     */
    public VmwareBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed,
            Job.JobState state, VirtualMachine vm) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.msg = "";
        this.state = state;
        this.vm = vm;
    }

    @Override
    public Job.JobState getState() {
        return this.state;
    }

    public String getStateMessage() {
        return this.msg;
    }

    @Override
    public String getRecoveredVmIdentifier() {
        // Returns the managed object reference value of the recovered VM. With the message-taking
        // constructor, vm stays null, so this returns null.
        return vm == null ? null : vm.getMOR().getValue();
    }

    public long getTotalCopied() {
        return this.total;
    }

    public long getTotalCopiedUncompressed() {
        return this.totalUncompressed;
    }
}
