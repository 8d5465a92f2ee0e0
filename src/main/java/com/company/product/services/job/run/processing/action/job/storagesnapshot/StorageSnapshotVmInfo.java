/*
 * Per-VM record kept in the vms map of BackupFromStorageSnapshotInfo, keyed by VM vid.
 * InitStorageSnapshotCondition creates each entry with only the vid. The remaining fields are
 * filled in through chained setters that return the same instance: the VM's identity, its snapshot
 * data, the ICT response, differential mode and the first-run flag.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

public class StorageSnapshotVmInfo {
    private String vid;
    private String originalSnapshotId;
    /**
     * One-way flag: makeCleanupOriginalSnapshot sets it to true and no method in this class resets
     * it.
     */
    private boolean isCleanupOriginalSnapshot;
    private String vmMorId;
    private String vmName;
    private String vmPath;

    private String vmSnapshotName;
    private String vmSnapshotMorId;

    private RunIctOnSourceObjectResponse ictOnSourceObject;

    private GetDifferentialModeResponse differentialModeResponse;
    /**
     * Starts false until setFirstRun changes it.
     */
    private boolean isFirstRun = false;

    /**
     * Only the vid is set; every other reference field stays null and both flags stay false.
     */
    public StorageSnapshotVmInfo(String vid) {
        this.vid = vid;
    }

    public String getVid() {
        return vid;
    }

    /**
     * Changing the vid here does not change the key this record is stored under in the vms map.
     */
    public StorageSnapshotVmInfo setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getOriginalSnapshotId() {
        return originalSnapshotId;
    }

    public StorageSnapshotVmInfo setOriginalSnapshotId(String originalSnapshotId) {
        this.originalSnapshotId = originalSnapshotId;
        return this;
    }

    public boolean isCleanupOriginalSnapshot() {
        return isCleanupOriginalSnapshot;
    }

    /**
     * Can only switch the flag on; there is no matching call to clear it.
     */
    public StorageSnapshotVmInfo makeCleanupOriginalSnapshot() {
        this.isCleanupOriginalSnapshot = true;
        return this;
    }

    public String getVmMorId() {
        return vmMorId;
    }

    public StorageSnapshotVmInfo setVmMorId(String vmMorId) {
        this.vmMorId = vmMorId;
        return this;
    }

    public String getVmName() {
        return vmName;
    }

    public StorageSnapshotVmInfo setVmName(String vmName) {
        this.vmName = vmName;
        return this;
    }

    public String getVmPath() {
        return vmPath;
    }

    public StorageSnapshotVmInfo setVmPath(String vmPath) {
        this.vmPath = vmPath;
        return this;
    }

    public String getVmSnapshotName() {
        return vmSnapshotName;
    }

    public StorageSnapshotVmInfo setVmSnapshotName(String vmSnapshotName) {
        this.vmSnapshotName = vmSnapshotName;
        return this;
    }

    public String getVmSnapshotMorId() {
        return vmSnapshotMorId;
    }

    public StorageSnapshotVmInfo setVmSnapshotMorId(String vmSnapshotMorId) {
        this.vmSnapshotMorId = vmSnapshotMorId;
        return this;
    }

    public RunIctOnSourceObjectResponse getIctOnSourceObject() {
        return ictOnSourceObject;
    }

    public StorageSnapshotVmInfo setIctOnSourceObject(RunIctOnSourceObjectResponse ictOnSourceObject) {
        this.ictOnSourceObject = ictOnSourceObject;
        return this;
    }

    public GetDifferentialModeResponse getDifferentialModeResponse() {
        return differentialModeResponse;
    }

    /**
     * Keeps the response object as given, so later reads see that same instance.
     */
    public StorageSnapshotVmInfo setDifferentialModeResponse(GetDifferentialModeResponse differentialModeResponse) {
        this.differentialModeResponse = differentialModeResponse;
        return this;
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    /**
     * Returns this, so the call can be chained with the other setters.
     */
    public StorageSnapshotVmInfo setFirstRun(boolean firstRun) {
        isFirstRun = firstRun;
        return this;
    }
}
