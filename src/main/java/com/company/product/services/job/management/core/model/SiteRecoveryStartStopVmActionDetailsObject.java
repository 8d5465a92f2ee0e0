/*
 * Persists one source-object entry of a site recovery action as a row holding an identity, a
 * position, a source vid, an optional parent container and a read-only link to the owning action
 * details. It implements the wide SourceObject contract, but only those fields are kept: every
 * other getter returns null, false or an empty array, and every other setter discards its
 * argument. Those setters still return this, so chained calls work while nothing is stored.
 * SourceObject defaults built on the unstored values see the constants, so hasTarget is false for
 * every instance.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, bypassing the chaining
 * setters. READ_WRITE lets rows be kept in Hibernate's second-level cache.
 */
@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetailsObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryStartStopVmActionDetailsObject implements SourceObject {

    /**
     * Generated by the database on insert, so it stays null until the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Declared NOT NULL, so a position must be set before the row is written; the setter itself
     * accepts null.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Loaded together with this row on every fetch, and may be null.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ParentContainerId", nullable = true)
    private SiteRecoveryStartStopVmActionDetailsContainer parentContainer;

    /**
     * Because insertable and updatable are false, Hibernate never writes the join column from this
     * field. Assigning it through the setter changes only the in-memory object, and the stored
     * link is loaded lazily on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", insertable = false, updatable = false)
    private SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails;


    /**
     * No name column exists, so the result is always null.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public SourceContainer getParentContainer() {
        return parentContainer;
    }

    /**
     * The argument must be a SiteRecoveryStartStopVmActionDetailsContainer or null. Any other
     * SourceContainer implementation throws ClassCastException at the cast.
     */
    @Override
    public SourceObject setParentContainer(SourceContainer sourceContainer) {
        this.parentContainer = (SiteRecoveryStartStopVmActionDetailsContainer) sourceContainer;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Not part of SourceObject, so it is reachable only through this concrete type.
     */
    public SourceObject setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SourceObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    /**
     * Stores the value as given. The NOT NULL column means a null here must be replaced before the
     * row is written.
     */
    @Override
    public SourceObject setSourceVid(String propertySourceVid) {
        this.sourceVid = propertySourceVid;
        return this;
    }

    /**
     * Each SourceObject accessor from here on holds no field: getters return a fixed value, and
     * setters drop the argument but return this so chains keep going.
     */
    @Override
    public String getSavepointVid() {
        return null;
    }

    @Override
    public SourceObject setSavepointVid(String savepointVid) {
        return this;
    }

    @Override
    public String getCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setCredentialVid(String credentialVid) {
        return this;
    }

    @Override
    public String getExchangeLogTruncationCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid) {
        return this;
    }

    @Override
    public String getSqlLogTruncationCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid) {
        return this;
    }

    @Override
    public String getFileIndexingCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setFileIndexingCredentialVid(String credentialVid) {
        return this;
    }

    @Override
    public String getTargetVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVid(String targetVid) {
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public SourceObject setTargetLuVid(String luVid) {
        return this;
    }

    @Override
    public String getTargetLuCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetLuCurrentVid(String luCurrentVid) {
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageVid(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVmFolderVid(String targetVmFolderVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVmFolderCurrentVid(String targetVmFolderVid) {
        return this;
    }

    @Override
    public String getTargetName() {
        return null;
    }

    @Override
    public SourceObject setTargetName(String targetName) {
        return this;
    }

    @Override
    public String getTargetStoragePath() {
        return null;
    }

    @Override
    public SourceObject setTargetStoragePath(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetStorageCurrentPath() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageCurrentPath(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetStorageCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageCurrentVid(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetCurrentName() {
        return null;
    }

    @Override
    public SourceObject setTargetCurrentName(String targetName) {
        return this;
    }

    /**
     * Returns null, not an empty list. The null check in SourceObject.hasEditChanges therefore
     * treats this entry as having no mapping changes.
     */
    @Override
    public List<? extends ComponentMapping> getComponentMappings() {
        return null;
    }

    @Override
    public SourceObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return null;
    }

    @Override
    public SourceObject setTargetInstanceType(String targetInstanceType) {
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return null;
    }

    @Override
    public SourceObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        return this;
    }

    /**
     * Allocates a new zero-length array on each call, so the result is never null and never shared
     * between calls.
     */
    @Override
    public byte[] getCustomState() {
        return new byte[0];
    }

    @Override
    public SourceObject setCustomState(byte[] customState) {
        return this;
    }

    @Override
    public byte[] getVerificationCustomState() {
        return new byte[0];
    }

    @Override
    public SourceObject setVerificationCustomState(byte[] verificationCustomState) {
        return this;
    }

    /**
     * No flag word is stored, and the result is null rather than zero.
     */
    @Override
    public Long getFlags() {
        return null;
    }

    @Override
    public SourceObject setFlags(Long flags) {
        return this;
    }

    /**
     * Flag changes are dropped, and getFlags keeps returning null.
     */
    @Override
    public void setFlag(long flag, boolean value) {

    }

    @Override
    public Boolean getAppAwareEnabled() {
        return null;
    }

    @Override
    public SourceObject setAppAwareEnabled(Boolean appAwareEnabled) {
        return this;
    }

    @Override
    public Boolean getReipEnabled() {
        return null;
    }

    @Override
    public SourceObject setReipEnabled(Boolean reipEnabled) {
        return this;
    }

    @Override
    public String getReipCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setReipCredentialVid(String reipCredentialVid) {
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVpcVid(String vpcVid) {
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return null;
    }

    @Override
    public SourceObject setTargetKeyPairVid(String keyPairVid) {
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return null;
    }

    @Override
    public SourceObject setTargetInstanceAccessType(String targetInstanceAccessType) {
        return this;
    }

    /**
     * The entry is linked to neither a Job nor runtime info, so both getters return null.
     */
    @Override
    public Job getJob() {
        return null;
    }

    @Override
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
        return null;
    }

    /**
     * Ignores every argument and creates no mapping, consistent with getComponentMappings
     * returning null.
     */
    @Override
    public void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE nicMappingType, String testSecurityGroupVids, String testSecurityGroupVids1, String identifier) {

    }

    @Override
    public void addNewNicComponentMappingFromExistingComponent(String sourceVid, ComponentMapping lastNic) {

    }

    @Override
    public SourceObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        return this;
    }

    /**
     * Returns the lazily loaded owner. Reading it outside an open session may fail if it was never
     * loaded.
     */
    public SiteRecoveryStartStopVmActionDetails getSiteRecoveryStartStopVmActionDetails() {
        return siteRecoveryStartStopVmActionDetails;
    }

    /**
     * Returns the concrete type so chains can continue into this class's own methods. The join
     * column is not written from this field, as the field comment notes.
     */
    public SiteRecoveryStartStopVmActionDetailsObject setSiteRecoveryStartStopVmActionDetails(SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails) {
        this.siteRecoveryStartStopVmActionDetails = siteRecoveryStartStopVmActionDetails;
        return this;
    }

    @Override
    public String getIsolatedNetworkIdentifier() {
        return null;
    }

    @Override
    public SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
        return this;
    }

    /**
     * No child objects are kept, and null is returned rather than an empty list.
     */
    @Override
    public List<SourceObject> getChildren() {
        return null;
    }

    /**
     * Both log-truncation flags are fixed at false, and their setters cannot change that.
     */
    @Override
    public boolean getExchangeLogTruncationEnabled() {
        return false;
    }

    @Override
    public SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
        return this;
    }

    @Override
    public boolean getSqlLogTruncationEnabled() {
        return false;
    }

    @Override
    public SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
        return this;
    }

    @Override
    public DateTime getRemoveBoDatetime() {
        return null;
    }

    @Override
    public SourceObject setRemoveBoDatetime(DateTime removeBoDatetime) {
        return this;
    }

    /**
     * Prints only the three scalar columns. Neither association is read, so printing never
     * triggers loading of the lazy owner.
     */
    @Override
    public String toString() {
        return "SiteRecoveryStartStopVmActionDetailsObject{" +
               "id=" + id +
               ", position=" + position +
               ", sourceVid='" + sourceVid + '\'' +
               '}';
    }
}
