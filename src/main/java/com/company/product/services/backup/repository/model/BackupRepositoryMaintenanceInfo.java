/*
 * JPA entity that holds the maintenance settings of a repository in pairs of current and desired
 * columns. setDesired stages a DTO's values in the desired fields, applyEditChanges copies the
 * desired fields onto the current ones, and rollbackEditChanges copies the current fields back
 * over the desired ones. Boolean setters turn null into false so the non-null columns never
 * receive null. Schedules are converted through the shared Gson instance on every get and set, so
 * the Schedule a getter returns is a new object, and changing it has no effect until it is set
 * again.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.serialization.SerializationUtils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Maintenance settings of a repository. Like the repository itself, each setting has a current
 * value and a desired one that an edit stages until it is applied or rolled back. Schedules are
 * kept as JSON.
 */
@Entity
@Table(name = "BackupRepositoryMaintenanceInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupRepositoryMaintenanceInfo implements Identifiable {

    /**
     * Database identity; null until the row is first inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Current value, written only by applyEditChanges; false in a new instance.
     */
    @Basic
    @Column(name = "SelfHeal", nullable = false)
    private Boolean selfHeal = false;

    /**
     * Staged value that applyEditChanges copies onto selfHeal.
     */
    @Basic
    @Column(name = "SelfHealDesired", nullable = false)
    private Boolean selfHealDesired = false;

    @Basic
    @Column(name = "UseSelfHealSchedule", nullable = false)
    private Boolean useSelfHealSchedule = false;

    @Basic
    @Column(name = "UseSelfHealScheduleDesired", nullable = false)
    private Boolean useSelfHealScheduleDesired = false;

    /**
     * Current self-heal schedule as Schedule JSON; null when there is no schedule.
     */
    @Lob
    @Column(name = "SelfHealSchedule", nullable = true)
    private String selfHealSchedule;

    @Lob
    @Column(name = "SelfHealScheduleDesired", nullable = true)
    private String selfHealScheduleDesired;

    @Basic
    @Column(name = "SelfHealOverrideJobs", nullable = false)
    private Boolean selfHealOverrideJobs = false;

    @Basic
    @Column(name = "SelfHealOverrideJobsDesired", nullable = false)
    private Boolean selfHealOverrideJobsDesired = false;

    @Basic
    @Column(name = "UseVerificationSchedule", nullable = false)
    private Boolean useVerificationSchedule = false;

    @Basic
    @Column(name = "UseVerificationScheduleDesired", nullable = false)
    private Boolean useVerificationScheduleDesired = false;

    @Lob
    @Column(name = "VerificationSchedule", nullable = true)
    private String verificationSchedule;

    @Lob
    @Column(name = "VerificationScheduleDesired", nullable = true)
    private String verificationScheduleDesired;

    @Basic
    @Column(name = "VerificationOverrideJobs", nullable = false)
    private Boolean verificationOverrideJobs = false;

    @Basic
    @Column(name = "VerificationOverrideJobsDesired", nullable = false)
    private Boolean verificationOverrideJobsDesired = false;

    @Basic
    @Column(name = "UseConsolidationSchedule", nullable = false)
    private Boolean useConsolidationSchedule = false;

    @Basic
    @Column(name = "UseConsolidationScheduleDesired", nullable = false)
    private Boolean useConsolidationScheduleDesired = false;

    @Lob
    @Column(name = "ConsolidationSchedule", nullable = true)
    private String consolidationSchedule;

    @Lob
    @Column(name = "ConsolidationScheduleDesired", nullable = true)
    private String consolidationScheduleDesired;

    @Basic
    @Column(name = "ConsolidationOverrideJobs", nullable = false)
    private Boolean consolidationOverrideJobs = false;

    @Basic
    @Column(name = "ConsolidationOverrideJobsDesired", nullable = false)
    private Boolean consolidationOverrideJobsDesired = false;

    @Basic
    @Column(name = "UseDetachSchedule", nullable = false)
    private Boolean useDetachSchedule = false;

    @Basic
    @Column(name = "UseDetachScheduleDesired", nullable = false)
    private Boolean useDetachScheduleDesired = false;

    @Lob
    @Column(name = "DetachSchedule", nullable = true)
    private String detachSchedule;

    @Lob
    @Column(name = "DetachScheduleDesired", nullable = true)
    private String detachScheduleDesired;

    /**
     * Unlike the other schedules, the attach schedule has no flag to switch it on or off.
     */
    @Lob
    @Column(name = "AttachSchedule", nullable = true)
    private String attachSchedule;

    @Lob
    @Column(name = "AttachScheduleDesired", nullable = true)
    private String attachScheduleDesired;

    /**
     * Current flag; its desired twin below is staged, applied and rolled back with the other
     * settings.
     */
    @Basic
    @Column(name = "DeleteAndRecreateOnAttach", nullable = false)
    private Boolean deleteAndRecreateOnAttach = false;

    @Basic
    @Column(name = "DeleteAndRecreateOnAttachDesired", nullable = false)
    private Boolean deleteAndRecreateOnAttachDesired = false;

    /**
     * Builds the settings of a new repository; the desired values start equal to the current ones.
     */
    public static BackupRepositoryMaintenanceInfo create(com.company.product.services.backup.core.dto.MaintenanceInfo mi) {
        // setDesired runs before applyEditChanges, so both sides start out equal and there is
        // nothing staged to roll back.
        BackupRepositoryMaintenanceInfo info = new BackupRepositoryMaintenanceInfo();
        info.setDesired(mi);
        info.applyEditChanges();
        return info;
    }

    /**
     * Stages the given settings as the desired ones.
     */
    public BackupRepositoryMaintenanceInfo setDesired(com.company.product.services.backup.core.dto.MaintenanceInfo mi) {
        // Boolean values go through setters that turn null into false, and schedules are stored as
        // JSON.
        setSelfHealDesired(mi.isSelfHeal());
        setUseSelfHealScheduleDesired(mi.isUseSelfHealSchedule());
        setSelfHealScheduleDesired(mi.getSelfHealSchedule());
        setSelfHealOverrideJobsDesired(mi.isSelfHealOverrideJobs());
        setUseVerificationScheduleDesired(mi.isUseVerificationSchedule());
        setVerificationScheduleDesired(mi.getVerificationSchedule());
        setVerificationOverrideJobsDesired(mi.isVerificationOverrideJobs());
        setUseConsolidationScheduleDesired(mi.isUseConsolidationSchedule());
        setConsolidationScheduleDesired(mi.getConsolidationSchedule());
        setConsolidationOverrideJobsDesired(mi.isConsolidationOverrideJobs());
        setUseDetachScheduleDesired(mi.isUseDetachSchedule());
        setDetachScheduleDesired(mi.getDetachSchedule());
        setAttachScheduleDesired(mi.getAttachSchedule());
        setDeleteAndRecreateOnAttachDesired(mi.isDeleteAndRecreateOnAttach());
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // No name is kept, so Identifiable callers always get null.
        return null;
    }

    /**
     * Copies references only; the Booleans and JSON strings are immutable, so the two sides can
     * share them. Calling it twice changes nothing more.
     */
    public BackupRepositoryMaintenanceInfo applyEditChanges() {
        this.selfHeal = this.selfHealDesired;
        this.useSelfHealSchedule = this.useSelfHealScheduleDesired;
        this.selfHealSchedule = this.selfHealScheduleDesired;
        this.selfHealOverrideJobs = this.selfHealOverrideJobsDesired;
        this.useVerificationSchedule = this.useVerificationScheduleDesired;
        this.verificationSchedule = this.verificationScheduleDesired;
        this.verificationOverrideJobs = this.verificationOverrideJobsDesired;
        this.useConsolidationSchedule = this.useConsolidationScheduleDesired;
        this.consolidationSchedule = this.consolidationScheduleDesired;
        this.consolidationOverrideJobs = this.consolidationOverrideJobsDesired;
        this.useDetachSchedule = this.useDetachScheduleDesired;
        this.detachSchedule = this.detachScheduleDesired;
        this.attachSchedule = this.attachScheduleDesired;
        this.deleteAndRecreateOnAttach = this.deleteAndRecreateOnAttachDesired;
        return this;
    }

    /**
     * Throws away the staged edits by copying the current values back; only the desired fields
     * change.
     */
    public BackupRepositoryMaintenanceInfo rollbackEditChanges() {
        this.selfHealDesired = this.selfHeal;
        this.useSelfHealScheduleDesired = this.useSelfHealSchedule;
        this.selfHealScheduleDesired = this.selfHealSchedule;
        this.selfHealOverrideJobsDesired = this.selfHealOverrideJobs;
        this.useVerificationScheduleDesired = this.useVerificationSchedule;
        this.verificationScheduleDesired = this.verificationSchedule;
        this.verificationOverrideJobsDesired = this.verificationOverrideJobs;
        this.useConsolidationScheduleDesired = this.useConsolidationSchedule;
        this.consolidationScheduleDesired = this.consolidationSchedule;
        this.consolidationOverrideJobsDesired = this.consolidationOverrideJobs;
        this.useDetachScheduleDesired = this.useDetachSchedule;
        this.detachScheduleDesired = this.detachSchedule;
        this.attachScheduleDesired = this.attachSchedule;
        this.deleteAndRecreateOnAttachDesired = this.deleteAndRecreateOnAttach;
        return this;
    }

    public Boolean getSelfHealDesired() {
        return selfHealDesired;
    }

    public BackupRepositoryMaintenanceInfo setSelfHealDesired(Boolean selfHealDesired) {
        // Null becomes false, so setSelfHealDesired(null) stores false and the non-null column is
        // never given null.
        this.selfHealDesired = Boolean.TRUE.equals(selfHealDesired);
        return this;
    }

    public Boolean getUseSelfHealScheduleDesired() {
        return useSelfHealScheduleDesired;
    }

    public BackupRepositoryMaintenanceInfo setUseSelfHealScheduleDesired(Boolean useSelfHealScheduleDesired) {
        this.useSelfHealScheduleDesired = Boolean.TRUE.equals(useSelfHealScheduleDesired);
        return this;
    }

    public Schedule getSelfHealScheduleDesired() {
        // Parses the JSON on every call, so two calls return two separate Schedule objects.
        return fromJson(selfHealScheduleDesired);
    }

    public BackupRepositoryMaintenanceInfo setSelfHealScheduleDesired(Schedule selfHealScheduleDesired) {
        // A null schedule clears the stored JSON to null.
        this.selfHealScheduleDesired = toJson(selfHealScheduleDesired);
        return this;
    }

    public Boolean getSelfHealOverrideJobsDesired() {
        return selfHealOverrideJobsDesired;
    }

    public BackupRepositoryMaintenanceInfo setSelfHealOverrideJobsDesired(Boolean selfHealOverrideJobsDesired) {
        this.selfHealOverrideJobsDesired = Boolean.TRUE.equals(selfHealOverrideJobsDesired);
        return this;
    }

    public Boolean getUseVerificationScheduleDesired() {
        return useVerificationScheduleDesired;
    }

    public BackupRepositoryMaintenanceInfo setUseVerificationScheduleDesired(Boolean useVerificationScheduleDesired) {
        // Null counts as false, as it does in every Boolean setter here.
        this.useVerificationScheduleDesired = Boolean.TRUE.equals(useVerificationScheduleDesired);
        return this;
    }

    public Schedule getVerificationScheduleDesired() {
        return fromJson(verificationScheduleDesired);
    }

    /**
     * Callers must set the changed Schedule back here; editing a returned copy stores nothing.
     */
    public BackupRepositoryMaintenanceInfo setVerificationScheduleDesired(Schedule verificationScheduleDesired) {
        this.verificationScheduleDesired = toJson(verificationScheduleDesired);
        return this;
    }

    public Boolean getVerificationOverrideJobsDesired() {
        return verificationOverrideJobsDesired;
    }

    public BackupRepositoryMaintenanceInfo setVerificationOverrideJobsDesired(Boolean verificationOverrideJobsDesired) {
        this.verificationOverrideJobsDesired = Boolean.TRUE.equals(verificationOverrideJobsDesired);
        return this;
    }

    public Boolean getUseConsolidationScheduleDesired() {
        return useConsolidationScheduleDesired;
    }

    public BackupRepositoryMaintenanceInfo setUseConsolidationScheduleDesired(Boolean useConsolidationScheduleDesired) {
        this.useConsolidationScheduleDesired = Boolean.TRUE.equals(useConsolidationScheduleDesired);
        return this;
    }

    /**
     * Parses the stored JSON again on each call; null when no schedule is staged.
     */
    public Schedule getConsolidationScheduleDesired() {
        return fromJson(consolidationScheduleDesired);
    }

    public BackupRepositoryMaintenanceInfo setConsolidationScheduleDesired(Schedule consolidationScheduleDesired) {
        this.consolidationScheduleDesired = toJson(consolidationScheduleDesired);
        return this;
    }

    public Boolean getConsolidationOverrideJobsDesired() {
        return consolidationOverrideJobsDesired;
    }

    public BackupRepositoryMaintenanceInfo setConsolidationOverrideJobsDesired(Boolean consolidationOverrideJobsDesired) {
        this.consolidationOverrideJobsDesired = Boolean.TRUE.equals(consolidationOverrideJobsDesired);
        return this;
    }

    public Boolean getUseDetachScheduleDesired() {
        return useDetachScheduleDesired;
    }

    public BackupRepositoryMaintenanceInfo setUseDetachScheduleDesired(Boolean useDetachScheduleDesired) {
        this.useDetachScheduleDesired = Boolean.TRUE.equals(useDetachScheduleDesired);
        return this;
    }

    public Schedule getDetachScheduleDesired() {
        return fromJson(detachScheduleDesired);
    }

    /**
     * Stored as JSON and applied only when applyEditChanges runs.
     */
    public BackupRepositoryMaintenanceInfo setDetachScheduleDesired(Schedule detachScheduleDesired) {
        this.detachScheduleDesired = toJson(detachScheduleDesired);
        return this;
    }

    public Schedule getAttachScheduleDesired() {
        // Null when no attach schedule is staged.
        return fromJson(attachScheduleDesired);
    }

    public BackupRepositoryMaintenanceInfo setAttachScheduleDesired(Schedule attachScheduleDesired) {
        this.attachScheduleDesired = toJson(attachScheduleDesired);
        return this;
    }

    public Boolean getDeleteAndRecreateOnAttachDesired() {
        return deleteAndRecreateOnAttachDesired;
    }

    public BackupRepositoryMaintenanceInfo setDeleteAndRecreateOnAttachDesired(Boolean deleteAndRecreateOnAttachDesired) {
        // Null becomes false, which is also the value a new instance starts with.
        this.deleteAndRecreateOnAttachDesired = Boolean.TRUE.equals(deleteAndRecreateOnAttachDesired);
        return this;
    }

    private static Schedule fromJson(String json) {
        // Null passes through as null; otherwise the shared Gson instance parses the text into a
        // Schedule.
        return json == null ? null : SerializationUtils.getSharedGsonInstance().fromJson(json, Schedule.class);
    }

    private static String toJson(Schedule schedule) {
        // The inverse of fromJson: a null schedule is stored as null, so it reads back as null.
        return schedule == null ? null : SerializationUtils.getSharedGsonInstance().toJson(schedule);
    }
}
