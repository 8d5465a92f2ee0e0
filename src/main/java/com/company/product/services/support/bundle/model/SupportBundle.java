/*
 * Persists a support bundle in SupportBundles: what to collect from the database, logs,
 * subsystems, repository metadata and system info, its lifecycle and dismiss state, where it goes,
 * and the collected file's name and size. Errors for parts that failed are embedded rows in
 * SupportBundleErrors, loaded eagerly with the bundle. All setters return the bundle so they can
 * be chained. isFileReadyForDownload combines the filename with the state, and
 * PeriodicBundleUploadService resends AUTO bundles that are READY, have a filename and are not
 * marked sent.
 */
package com.company.product.services.support.bundle.model;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A support bundle: what to collect, the collected file once ready, and where it is sent.
 */
@Entity
@Table(name = "SupportBundles")
@Access(AccessType.FIELD)
public class SupportBundle implements Identifiable {

    public enum STATE {
        QUEUED, RUNNING, READY, SENDING, CANCELLING
    }

    /**
     * Kept in its own column, apart from STATE, so dismissing a bundle does not change its
     * lifecycle state.
     */
    public enum DISMISS_STATE {
        NEW, DISMISSED
    }

    /**
     * Where the bundle goes once collected: nowhere, to support automatically, or by e-mail.
     */
    public enum TARGET {
        NONE, AUTO, EMAIL
    }

    public enum COLLECT_SUPPORT_OPTION {
        ALL, CUSTOM
    }

    /**
     * The per-part targets share the same constants but are separate types, so one value cannot be
     * assigned to another field without a conversion.
     */
    public enum DATABASE_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum LOG_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum SUBSYSTEM_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    /**
     * System info has no tenant split: it is either collected or not.
     */
    public enum SYSTEM_INFO_COLLECTION_TARGET {
        NONE, ALL
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is unique, so two bundles may not share a uuid.
     */
    @Basic
    @Column(name = "Uuid", nullable = false, unique = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The column is defined for up to 4096 characters.
     */
    @Basic
    @Column(name = "Description", nullable = true, columnDefinition = "VARCHAR(4096)")
    private String description;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "DismissState", nullable = false)
    private DISMISS_STATE dismissState;

    @Basic
    @Column(name = "Target", nullable = false)
    private TARGET target;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Basic
    @Column(name = "BackEmail", nullable = true)
    private String backEmail;

    @Basic
    @Column(name = "TargetEmail", nullable = true)
    private String targetEmail;

    @Basic
    @Column(name = "ApiClientInfo", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String apiClientInfo;

    /**
     * Null until the file is collected; downloads and the periodic upload both require it.
     */
    @Basic
    @Column(name = "Filename", nullable = true)
    private String filename;

    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    /**
     * Not nullable, so a new bundle must set sent before it is saved; the periodic upload treats
     * anything but TRUE as unsent.
     */
    @Basic
    @Column(name = "Sent", nullable = false)
    private Boolean sent;

    /**
     * Nullable, so each collection choice may be absent from a row.
     */
    @Basic
    @Column(name = "CollectSupportOption", nullable = true)
    private COLLECT_SUPPORT_OPTION collectSupportOption;

    @Basic
    @Column(name = "DatabaseCollectionTarget", nullable = true)
    private DATABASE_COLLECTION_TARGET databaseCollectionTarget;

    @Basic
    @Column(name = "LogCollectionTarget", nullable = true)
    private LOG_COLLECTION_TARGET logCollectionTarget;

    @Basic
    @Column(name = "SubsystemCollectionTarget", nullable = true)
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget;

    @Basic
    @Column(name = "RepositoryMetadataCollectionTarget", nullable = true)
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget;

    @Basic
    @Column(name = "SystemInfoCollectionTarget", nullable = true)
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget;

    /**
     * Start and end dates are nullable by the column default and use the same millisecond type as
     * added.
     */
    @Column(name = "StartDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startDate;

    @Column(name = "EndDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime endDate;

    /**
     * Eager fetching loads the errors together with the bundle, so they can be read after the
     * session is closed.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "SupportBundleErrors", joinColumns = @JoinColumn(name = "SupportBundleId"))
    private List<SupportBundleError> errors;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public SupportBundle setName(String name) {
        this.name = name;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public SupportBundle setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public SupportBundle setDescription(String description) {
        this.description = description;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public SupportBundle setState(STATE state) {
        this.state = state;
        return this;
    }

    public DISMISS_STATE getDismissState() {
        return dismissState;
    }

    public SupportBundle setDismissState(DISMISS_STATE dismissState) {
        this.dismissState = dismissState;
        return this;
    }

    public TARGET getTarget() {
        return target;
    }

    public SupportBundle setTarget(TARGET target) {
        this.target = target;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public SupportBundle setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public String getBackEmail() {
        return backEmail;
    }

    public SupportBundle setBackEmail(String backEmail) {
        this.backEmail = backEmail;
        return this;
    }

    public String getTargetEmail() {
        return targetEmail;
    }

    public SupportBundle setTargetEmail(String targetEmail) {
        this.targetEmail = targetEmail;
        return this;
    }

    public String getApiClientInfo() {
        return apiClientInfo;
    }

    public SupportBundle setApiClientInfo(String apiClientInfo) {
        this.apiClientInfo = apiClientInfo;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public SupportBundle setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public SupportBundle setSize(Long size) {
        this.size = size;
        return this;
    }

    public Boolean getSent() {
        return sent;
    }

    public SupportBundle setSent(Boolean sent) {
        this.sent = sent;
        return this;
    }

    public COLLECT_SUPPORT_OPTION getCollectSupportOption() {
        return collectSupportOption;
    }

    public SupportBundle setCollectSupportOption(COLLECT_SUPPORT_OPTION collectSupportOption) {
        this.collectSupportOption = collectSupportOption;
        return this;
    }

    public DATABASE_COLLECTION_TARGET getDatabaseCollectionTarget() {
        return databaseCollectionTarget;
    }

    public SupportBundle setDatabaseCollectionTarget(DATABASE_COLLECTION_TARGET databaseCollectionTarget) {
        this.databaseCollectionTarget = databaseCollectionTarget;
        return this;
    }

    public LOG_COLLECTION_TARGET getLogCollectionTarget() {
        return logCollectionTarget;
    }

    public SupportBundle setLogCollectionTarget(LOG_COLLECTION_TARGET logCollectionTarget) {
        this.logCollectionTarget = logCollectionTarget;
        return this;
    }

    public SUBSYSTEM_COLLECTION_TARGET getSubsystemCollectionTarget() {
        return subsystemCollectionTarget;
    }

    public SupportBundle setSubsystemCollectionTarget(SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget) {
        this.subsystemCollectionTarget = subsystemCollectionTarget;
        return this;
    }

    public REPOSITORY_METADATA_COLLECTION_TARGET getRepositoryMetadataCollectionTarget() {
        return repositoryMetadataCollectionTarget;
    }

    public SupportBundle setRepositoryMetadataCollectionTarget(REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget) {
        this.repositoryMetadataCollectionTarget = repositoryMetadataCollectionTarget;
        return this;
    }

    public SYSTEM_INFO_COLLECTION_TARGET getSystemInfoCollectionTarget() {
        return systemInfoCollectionTarget;
    }

    public SupportBundle setSystemInfoCollectionTarget(SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget) {
        this.systemInfoCollectionTarget = systemInfoCollectionTarget;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public SupportBundle setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public SupportBundle setEndDate(DateTime endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<SupportBundleError> getErrors() {
        return errors;
    }

    public SupportBundle setErrors(List<SupportBundleError> errors) {
        this.errors = errors;
        return this;
    }

    /**
     * A bundle can be downloaded once its file is collected and nothing runs on it.
     */
    public boolean isFileReadyForDownload() {
        // A READY or SENDING bundle with a filename gives true; a READY one without a filename, or
        // any QUEUED, RUNNING or CANCELLING bundle, gives false.
        return filename != null && (STATE.READY.equals(state) || STATE.SENDING.equals(state));
    }
}
