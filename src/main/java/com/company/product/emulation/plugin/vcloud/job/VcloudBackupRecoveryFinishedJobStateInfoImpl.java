/*
 * Holds the outcome of a backup recovery job: copied byte totals, a job state, and either a
 * message or the recovered VM, whose managed object reference value serves as its identifier. One
 * of two constructors sets all the fields, and the class only reads them afterwards.
 */
package com.company.product.emulation.plugin.vcloud.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.vmware.vim25.mo.VirtualMachine;

public class VcloudBackupRecoveryFinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {

    private String msg;
    private Job.JobState state;
    private VirtualMachine vm;
    private long total;
    private long totalUncompressed;
    
    /**
     * Used when there is a message to report; the VM stays null, so getRecoveredVmIdentifier
     * returns null.
     */
    public VcloudBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, String msg) {
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.msg = msg;
        this.state = state;
    }
    
    /**
     * Used when a VM was recovered; the message is set to an empty string rather than left null,
     * so getStateMessage never returns null on this path.
     */
    public VcloudBackupRecoveryFinishedJobStateInfoImpl(long total, long totalUncompressed, Job.JobState state, VirtualMachine vm) {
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
        // Reads the value of the VM's managed object reference, and is null only when no VM was
        // given.
        return (vm == null) ? null : vm.getMOR().getValue();
    }

    public long getTotalCopied() {
        return this.total;
    }
    
    public long getTotalCopiedUncompressed() {
        return this.totalUncompressed;
    }
}
