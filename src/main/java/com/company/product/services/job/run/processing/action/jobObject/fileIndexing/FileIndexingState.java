/*
 * Holds the mutable record of one file indexing run. It keeps an identifier, the start time, a
 * growing list of per-volume index entries and a three-value status. It also stores references
 * that other code sets and reads: source VM, transporter host, credential, two savepoint ids,
 * writer session, repository and object UUIDs, and the running task. The constructor begins in
 * STARTED, and the success, failure or generic setters move the status. The setters return this so
 * they can be chained. The class uses no locking, so callers on several threads must coordinate
 * access themselves.
 */
package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.util.task.TaskFuture;

import java.util.ArrayList;
import java.util.List;

public class FileIndexingState {

    /**
     * The start time is wall-clock epoch milliseconds taken at construction. The volume list
     * created here is the only list instance this object ever holds.
     */
    public FileIndexingState(String uuid) {
        this.uuid = uuid;
        this.timeStart = System.currentTimeMillis();
        this.fileIndexingVolumeIndexList = new ArrayList<>();
        this.state = FILE_INDEXING_STATE.STARTED;
    }

    /**
     * Appends one FileIndexingVolumeIndex per DTO, in input order, after any existing entries.
     * Duplicates are not filtered, an empty input changes nothing, and a null list throws
     * NullPointerException from the for-each loop.
     */
    public void addDiskVolumeInfos(List<FileIndexingDiskVolumeInfoDto> diskVolumeInfos) {
        for (FileIndexingDiskVolumeInfoDto diskVolumeInfo : diskVolumeInfos) {
            this.fileIndexingVolumeIndexList.add(new FileIndexingVolumeIndex(diskVolumeInfo));
        }
    }

    public void setFailedState() {
        this.state = FILE_INDEXING_STATE.FAILED;
    }

    public void setSuccessState() {
        this.state = FILE_INDEXING_STATE.SUCCESS;
    }

    public boolean isIndexingFailed() {
        return this.state == FILE_INDEXING_STATE.FAILED;
    }

    /**
     * Only STARTED counts as in progress. Once SUCCESS or FAILED is set, by either the dedicated
     * setters or setState, this returns false.
     */
    public boolean isIndexingInProgress() {
        return this.state == FILE_INDEXING_STATE.STARTED;
    }

    private final String uuid;
    private final long timeStart;
    private final List<FileIndexingVolumeIndex> fileIndexingVolumeIndexList;
    private FILE_INDEXING_STATE state;
    private VirtualMachine sourceVm;
    private TransporterHostInfo transporterHostInfo;
    private Credential credential;
    private Long fileIndexingSavepointId;
    private Long savepointId;
    private FileSystemIndexWriterSession session;
    private String backupRepositoryUuid;
    private String backupObjectUuid;
    private TaskFuture taskRunning;

    public String getUuid() {
        return uuid;
    }

    public long getTimeStart() {
        return timeStart;
    }

    /**
     * Returns the live internal list rather than a copy, so additions or removals by a caller
     * change this state directly.
     */
    public List<FileIndexingVolumeIndex> getFileIndexingVolumeIndexList() {
        return fileIndexingVolumeIndexList;
    }

    public FILE_INDEXING_STATE getState() {
        return state;
    }

    public VirtualMachine getSourceVm() {
        return sourceVm;
    }

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public Credential getCredential() {
        return credential;
    }

    public Long getFileIndexingSavepointId() {
        return fileIndexingSavepointId;
    }

    public Long getSavepointId() {
        return savepointId;
    }

    public FileSystemIndexWriterSession getSession() {
        return session;
    }

    public String getBackupRepositoryUuid() {
        return backupRepositoryUuid;
    }

    public String getBackupObjectUuid() {
        return backupObjectUuid;
    }

    public TaskFuture getTaskRunning() {
        return taskRunning;
    }

    /**
     * Accepts any value, including a move from SUCCESS or FAILED back to STARTED, and a null that
     * makes both status checks false.
     */
    public FileIndexingState setState(FILE_INDEXING_STATE state) {
        this.state = state;
        return this;
    }

    public FileIndexingState setSourceVm(VirtualMachine sourceVm) {
        this.sourceVm = sourceVm;
        return this;
    }

    public FileIndexingState setTransporterHostInfo(TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
        return this;
    }

    public FileIndexingState setCredential(Credential credential) {
        this.credential = credential;
        return this;
    }

    public FileIndexingState setFileIndexingSavepointId(Long fileIndexingSavepointId) {
        this.fileIndexingSavepointId = fileIndexingSavepointId;
        return this;
    }

    public FileIndexingState setSavepointId(Long savepointId) {
        this.savepointId = savepointId;
        return this;
    }

    public FileIndexingState setSession(FileSystemIndexWriterSession session) {
        this.session = session;
        return this;
    }

    public FileIndexingState setBackupRepositoryUuid(String backupRepositoryUuid) {
        this.backupRepositoryUuid = backupRepositoryUuid;
        return this;
    }

    public FileIndexingState setBackupObjectUuid(String backupObjectUuid) {
        this.backupObjectUuid = backupObjectUuid;
        return this;
    }

    public FileIndexingState setTaskRunning(TaskFuture taskRunning) {
        this.taskRunning = taskRunning;
        return this;
    }

    /**
     * STARTED is the initial value. SUCCESS and FAILED are the two ends reachable through the
     * dedicated setters.
     */
    public enum FILE_INDEXING_STATE {
        STARTED,
        SUCCESS,
        FAILED
    }
}
