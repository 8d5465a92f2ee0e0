/*
 * Request describing a change to a backup repository's state. Besides the repository, it can carry
 * any of: an attach flag, a detach reason, a status, a lifecycle state, progress, and flags for
 * space-reclaim or maintenance interruption. Optional values use boxed types, so null means the
 * value was not given. Each constructor fills a different subset and leaves the rest null, and the
 * chainable setters can add the others afterwards.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.state.Stateful;

public class UpdateRepositoryStateRequest {

    private BackupRepository backupRepository;
    private Stateful.STATE state;
    /**
     * Boxed so that null can mean "not given". The constructors that take a primitive boolean
     * always make it non-null.
     */
    private Boolean isAttached;
    private StateInfo.DETACH_REASON detachReason;
    private StateInfo.STATUS status;
    /**
     * No constructor sets this field, spaceReclaimInterrupted, progress or maintenanceInterrupted;
     * only their setters fill them.
     */
    private Boolean interruptSpaceReclaim;
    private Boolean spaceReclaimInterrupted;
    private Integer progress;
	private Boolean maintenanceInterrupted;


	/**
	 * Sets only the repository; every other field stays null until a setter is called.
	 */
	public UpdateRepositoryStateRequest(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
    }

    /**
     * The primitive isAttached is autoboxed, so getAttached returns a non-null value for requests
     * built this way.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, Stateful.STATE state, boolean isAttached, StateInfo.DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.state = state;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }

    /**
     * Same as the previous constructor, but state is left null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, boolean isAttached, StateInfo.DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }

    /**
     * Sets only the lifecycle state; the attach flag, detach reason and status stay null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, Stateful.STATE state) {
        this.backupRepository = backupRepository;
        this.state = state;
    }

    /**
     * Sets only the status; state and the attach flag stay null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, StateInfo.STATUS status) {
        this.backupRepository = backupRepository;
        this.status = status;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public UpdateRepositoryStateRequest setBackupRepository(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        return this;
    }

    /**
     * Returns null when neither an attaching constructor nor setAttached supplied a value.
     * Unboxing that result directly into a boolean throws NullPointerException.
     */
    public Boolean getAttached() {
        return isAttached;
    }

    public UpdateRepositoryStateRequest setAttached(Boolean attached) {
        isAttached = attached;
        return this;
    }

    public StateInfo.DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public UpdateRepositoryStateRequest setDetachReason(StateInfo.DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }

    public StateInfo.STATUS getStatus() {
        return status;
    }

    public UpdateRepositoryStateRequest setStatus(StateInfo.STATUS status) {
        this.status = status;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public UpdateRepositoryStateRequest setInterruptSpaceReclaim(Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }

    public Boolean getSpaceReclaimInterrupted() {
        return spaceReclaimInterrupted;
    }

    public UpdateRepositoryStateRequest setSpaceReclaimInterrupted(Boolean spaceReclaimInterrupted) {
        this.spaceReclaimInterrupted = spaceReclaimInterrupted;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public UpdateRepositoryStateRequest setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public UpdateRepositoryStateRequest setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Boolean getMaintenanceInterrupted() {
        return maintenanceInterrupted;
    }

    public UpdateRepositoryStateRequest setMaintenanceInterrupted(Boolean maintenanceInterrupted) {
        this.maintenanceInterrupted = maintenanceInterrupted;
        return this;
    }

    @Override
    public String toString() {
        // Prints the repository's name, or an empty string if the repository is null, never the
        // whole object. Each other field is appended only when it is non-null, and state is
        // printed after the space-reclaim flags. For example, a request built from a repository
        // named r1 and a state prints as UpdateRepositoryStateRequest{backupRepository=r1,
        // state=<state>}.
        return "UpdateRepositoryStateRequest{" +
                "backupRepository=" + (backupRepository == null ? "" : backupRepository.getName()) +
                (isAttached == null ? "" : ", isAttached=" + isAttached) +
                (detachReason == null ? "" : ", detachReason=" + detachReason) +
                (status == null ? "" : ", status=" + status) +
                (interruptSpaceReclaim == null ? "" : ", interruptSpaceReclaim=" + interruptSpaceReclaim) +
                (spaceReclaimInterrupted == null ? "" : ", spaceReclaimInterrupted=" + spaceReclaimInterrupted) +
                (state == null ? "" : ", state=" + state) +
                (progress == null ? "" : ", progress=" + progress) +
                (maintenanceInterrupted == null ? "" : ", maintenanceInterrupted=" + maintenanceInterrupted) +
                '}';
    }


	
}
