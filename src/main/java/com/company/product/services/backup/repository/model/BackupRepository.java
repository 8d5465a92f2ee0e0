/*
 * Persists one backup repository as a JPA entity and answers storage queries about it: space and
 * ratio figures come from the attached stats record, health comes from the state record, and
 * object-lock support comes from the storage type combined with the flag of the matching bucket,
 * container or stats record. Most editable settings are kept twice, as an applied value and a
 * Desired value holding a pending edit. applyEditChanges copies every such pair forward,
 * rollbackEditChanges copies it back, and areCriticalChanges reports whether any of a chosen
 * subset differs. Setters return this so calls chain, which the edit, rollback and copy methods
 * rely on. cloneInstance and updateItem share one private update method that copies most plain
 * column values but no id and no linked entity.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "BackupRepositories")
@Access(AccessType.FIELD)
@Cache(usage  = CacheConcurrencyStrategy.READ_WRITE)
@SuppressWarnings("PMD")
public class BackupRepository implements Storage,
                                         Hierarchical,
                                         StorageType,
                                         BackupObjectStorage,
                                         CanAssignToTenant {

	/**
	 * Each string equals the name of a field declared below, for code that refers to entity
	 * properties by name; renaming a field means updating its constant too. TENANT_UUID_FIELD is
	 * the dotted path "tenant.uuid", which reaches the uuid of the joined tenant.
	 */
	public static final String TRANSPORTER_HOST_DESIRED_FIELD = "transporterHostDesired";
	public static final String TRANSPORTER_HOST_FIELD = "transporterHost";
    public static final String UUID_FIELD = "uuid";
    public static final String ID_FIELD = "id";
	public static final String DATA_STORAGE_TYPE_FIELD = "dataStorageType";
    public static final String TYPE_FIELD = "type";
    public static final String PATH_FIELD = "path";
    public static final String PATH_DESIRED_FIELD = "pathDesired";
    public static final String MASTER_TENANT_VID_FIELD = "masterTenantVid";
	public static final String TENANT_FIELD = "tenant";
    public static final String TENANT_UUID_FIELD = TENANT_FIELD + "." + UUID_FIELD;
	/**
	 * Breaks the _FIELD suffix pattern but still matches the username field.
	 */
	public static final String USER_NAME = "username";

    /**
     * Generated by the database through an identity column, so it stays null until the row is
     * inserted; cloneInstance and update never copy it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Nullable external identifier; isNew treats null or empty here as not yet created, and update
     * copies it, so a clone carries its source's uuid.
     */
    @Basic
    @Column(name = "uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Pending counterpart of name. The same pairing holds for every XDesired field below:
     * applyEditChanges moves the desired value into the current field, and rollbackEditChanges
     * overwrites the desired value with the current one.
     */
    @Basic
    @Column(name = "NameDesired", nullable = false)
    private String nameDesired;

    /**
     * Has no desired twin, so applyEditChanges and rollbackEditChanges never change it; only
     * update copies it from another instance.
     */
    @Basic
    @Column(name = "dataStorageType", nullable = false)
    private DATA_STORAGE_TYPE dataStorageType;

    /**
     * Several decisions branch on this current value and not on typeDesired, among them
     * hasCapacity, the object-lock checks, getBucketName, getPinnedKey and isAccessibleBucket.
     */
    @Basic
    @Column(name = "type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "TypeDesired", nullable = false)
    private TYPE typeDesired;

    /**
     * A difference between path and pathDesired counts as a critical change; toString prints both
     * in quotes.
     */
    @Basic
    @Column(name = "path", nullable = false)
    private String path;

    @Basic
    @Column(name = "pathDesired", nullable = false)
    private String pathDesired;

    @Basic
    @Column(name = "username", nullable = true)
    private String username;

    @Basic
    @Column(name = "UsernameDesired", nullable = true)
    private String usernameDesired;

    @Basic
    @Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordDesired", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordDesired;

    /**
     * Free-text options whose change counts as critical; the appliance-kind check further down
     * also searches this string.
     */
    @Basic
    @Column(name = "AdvancedMountOptions", nullable = true)
    private String advancedMountOptions;

    @Basic
    @Column(name = "AdvancedMountOptionsDesired", nullable = true)
    private String advancedMountOptionsDesired;

    /**
     * Both host links load eagerly with the repository, and a difference between them counts as a
     * critical change.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodeId", nullable = true)
    private TransporterHost transporterHost;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodeDesiredId", nullable = true)
    private TransporterHost transporterHostDesired;

    /**
     * Compression, deduplication and encryption have no desired twin, so the edit methods leave
     * them alone; update copies all three.
     */
    @Basic
    @Column(name = "Compression", nullable = false)
    private COMPRESSION compression;

    @Basic
    @Column(name = "Deduplication", nullable = false)
    private Boolean deduplication;

    @Basic
    @Column(name = "Encryption", nullable = false)
    private Boolean encryption;

    @Basic
    @Column(name = "EncryptionPassword", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String encryptionPassword;

    /**
     * When the schema is generated, the column definition caps the text at 1024 characters and
     * gives the column an empty-string default.
     */
    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String description;

    @Basic
    @Column(name = "DescriptionDesired", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String descriptionDesired;

    /**
     * Copied by update and shown nowhere else in this class.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * One-to-one records owned by this repository: with cascade ALL they are persisted, merged and
     * removed together with it. stats is optional, and every space and ratio getter falls back to
     * 0 when it is null; stateInfo is declared non-nullable and drives getState, isAccessible and
     * isOnline.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupRepositoryStatsId", nullable = true)
    private BackupRepositoryStats stats;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

	/**
	 * Optional in the mapping, but applyEditChanges and rollbackEditChanges call into it without a
	 * check, so it must be set before either of them runs.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupRepositoryMaintenanceInfoId", nullable = true)
	private BackupRepositoryMaintenanceInfo maintenanceInfo;

    /**
     * Sizing fields, which toString prints only when the type or desired type is AMAZON_EBS.
     * autoSize, storageSize and minStorageSize have desired twins and take part in the critical
     * set; chunkSize and volumeType have no twins.
     */
    @Basic
    @Column(name = "AutoSize", nullable = true)
    private Boolean autoSize;

    @Basic
    @Column(name = "AutoSizeDesired", nullable = true)
    private Boolean autoSizeDesired;

    @Basic
    @Column(name = "StorageSize", nullable = true)
    private Long storageSize;

    @Basic
    @Column(name = "StorageSizeDesired", nullable = true)
    private Long storageSizeDesired;

    @Basic
    @Column(name = "MinStorageSize", nullable = true)
    private Long minStorageSize;

    @Basic
    @Column(name = "MinStorageSizeDesired", nullable = true)
    private Long minStorageSizeDesired;

    @Basic
    @Column(name = "ChunkSize", nullable = true)
    private Long chunkSize;

    @Basic
    @Column(name = "VolumeType", nullable = true)
    private String volumeType;

    /**
     * One bucket link per provider, each with a desired twin. The object-lock check, getBucketName
     * and getPinnedKey pick a link by the current type, while toString picks the first non-null
     * one.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BucketId", nullable = true)
    private Bucket bucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BucketIdDesired", nullable = true)
    private Bucket bucketDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "WasabiBucketId", nullable = true)
    private WasabiBucket wasabiBucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "WasabiBucketIdDesired", nullable = true)
    private WasabiBucket wasabiBucketDesired;

    /**
     * The Azure Blob container and tenant id pairs move with the edit methods, but update copies
     * neither of them.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ContainerId", nullable = true)
    private AzureBlobContainer container;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ContainerIdDesired", nullable = true)
    private AzureBlobContainer containerDesired;

    @Basic
    @Column(name = "MsTenantId", nullable = true)
    private String msTenantId;

    @Basic
    @Column(name = "MsTenantIdDesired", nullable = true)
    private String msTenantIdDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BackblazeBucketId", nullable = true)
    private BackblazeBucket backblazeBucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BackblazeBucketIdDesired", nullable = true)
    private BackblazeBucket backblazeBucketDesired;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "S3CompatibleBucketId", nullable = true)
    private S3CompatibleBucket s3CompatibleBucket;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "S3CompatibleBucketIdDesired", nullable = true)
    private S3CompatibleBucket s3CompatibleBucketDesired;

    /**
     * Appliance connection details, which toString prints only when either type is
     * DEDUPLICATION_APPLIANCE; deviceType also feeds the appliance-kind check further down.
     */
    @Basic
    @Column(name = "DeviceType", nullable = true)
    private DEVICE_TYPE deviceType;

    @Basic
    @Column(name = "DeviceTypeDesired", nullable = true)
    private DEVICE_TYPE deviceTypeDesired;

    @Basic
    @Column(name = "ConnectionType", nullable = true)
    private CONNECTION_TYPE connectionType;

    @Basic
    @Column(name = "ConnectionTypeDesired", nullable = true)
    private CONNECTION_TYPE connectionTypeDesired;

    @Basic
    @Column(name = "ServerName", nullable = true)
    private String serverName;

    @Basic
    @Column(name = "ServerNameDesired", nullable = true)
    private String serverNameDesired;

    /**
     * Moved by the edit methods and copied by update, but left out of the critical set.
     */
    @Basic
    @Column(name = "CofcIdentifier", nullable = true)
    private String cofcIdentifier;

    @Basic
    @Column(name = "CofcIdentifierDesired", nullable = true)
    private String cofcIdentifierDesired;

    @Basic
    @Column(name = "CatalystStoreName", nullable = true)
    private String catalystStoreName;

    @Basic
    @Column(name = "CatalystStoreNameDesired", nullable = true)
    private String catalystStoreNameDesired;

    /**
     * Required flag; a difference from its desired value counts as a critical change.
     */
    @Basic
    @Column(name = "RunUnderElevatedPrivileges", nullable = false)
    private Boolean runUnderElevatedPrivileges;

    @Basic
    @Column(name = "RunUnderElevatedPrivilegesDesired", nullable = false)
    private Boolean runUnderElevatedPrivilegesDesired;

    @Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

	/**
	 * Lazy link to the tenant through the TenantRepositoryReferences join table. As a many-to-one
	 * it allows at most one tenant per repository, and neither update nor cloneInstance copies it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinTable(
			name = "TenantRepositoryReferences",
			joinColumns = @JoinColumn(name = "BackupRepositoryId", referencedColumnName = "Id"),
			inverseJoinColumns = @JoinColumn(name = "TenantId",  referencedColumnName = "Id")
	)
	private Tenant tenant;

    /**
     * Set by cloneInstance from its argument and never overwritten by update.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Required flag; like runUnderElevatedPrivileges, a difference from its desired twin counts as
     * a critical change.
     */
    @Basic
	@Column(name = "EnforceExplicitFileSystemSync", nullable = false)
    private Boolean enforceExplicitFileSystemSync;

    @Basic
	@Column(name = "enforceExplicitFileSystemSyncDesired", nullable = false)
    private Boolean enforceExplicitFileSystemSyncDesired;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * New means there is no uuid yet: null and "" both count as new, while any non-empty string,
     * even "  ", means the repository exists.
     */
    public boolean isNew() {
        return Objects.isNull(uuid) || uuid.isEmpty();
    }

    /**
     * String.valueOf yields the constant name, or the text "null" when dataStorageType is unset,
     * so the result is never a null reference.
     */
    @Override
    public String getTypeName() {
        return String.valueOf(dataStorageType);
    }

    /**
     * Same conversion for the location type; for example, AMAZON_S3 gives "AMAZON_S3".
     */
    @Override
    public String getLocationName() {
        return String.valueOf(type);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public COMPRESSION getCompression() {
        return compression;
    }

    @Override
    public Boolean getDeduplication() {
        return deduplication;
    }

    /**
     * Delegates to stateInfo, which the mapping declares non-nullable.
     */
    @Override
    public Stateful.STATE getState() {
        return stateInfo.getState();
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Returns 0 when there is no stats record; otherwise it takes the integer part of the stats
     * ratio and multiplies it by 100, so a ratio of 3 gives 300.
     */
    @Override
    public int getCompressionRatio() {
        return Objects.isNull(getStats()) ? 0 : (getStats().getCompressionRatio().intValue() * 100);
    }

    /**
     * Same rule as getCompressionRatio, applied to the deduplication ratio.
     */
    @Override
    public int getDeduplicationRatio() {
        return Objects.isNull(getStats()) ? 0 : (getStats().getDeduplicationRatio().intValue() * 100);
    }

    /**
     * Repositories sit at the top of the hierarchy, so there is no parent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * Requires all three: a state record, a state that reports OK, and no pending change recorded
     * in that state record. A repository with an edit in flight therefore reads as inaccessible
     * until its change status clears.
     */
    @Override
    public boolean isAccessible() {
		return Objects.nonNull(stateInfo) && stateInfo.getState().isOk() && !stateInfo.getChangeStatus().hasChanges();
	}

    /**
     * Computed from isAccessible on every call, which is why setCondition below refuses to store a
     * value.
     */
    @Override
    public CONDITION getCondition() {
        return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE;
    }

    /**
     * Condition is always derived, so every call ends in FeatureNotSupportedException.
     */
    @Override
    public void setCondition(CONDITION condition) {
		throw new FeatureNotSupportedException();
	}

    /**
     * Reads the attached flag from the state record.
     */
    @Override
    public boolean isOnline() {
        return getStateInfo().getAttached();
    }

    /**
     * Each space figure comes from stats and reads 0 when no stats record exists.
     */
    @Override
    public long getFreeSpace() {
        return Objects.nonNull(stats) ? stats.getFreeSpace() : 0;
    }

    /**
     * Returns the same figure as getConsumed.
     */
    public long getConsumedSpace() {
        return Objects.nonNull(stats) ? stats.getConsumed() : 0;
    }

    @Override
    public long getAllocated() {
        return Objects.nonNull(stats) ? stats.getAllocated() : 0;
    }

    @Override
    public long getConsumed() {
        return Objects.nonNull(stats) ? stats.getConsumed() : 0;
    }

    @Override
    public long getCapacity() {
        return Objects.isNull(stats) ? 0 : stats.getCapacity();
    }

    /**
     * False for cloud object stores, meaning the four S3-compatible types and AZURE_BLOB. True for
     * every other type and also for a null type, since neither check matches null.
     */
    @Override
    public boolean hasCapacity() {
        return !TYPE.isCloudRepository(getType());
    }

    /**
     * Compares by identity against the current data storage type, so a null type gives false.
     */
    public boolean isIncrementalWithFullBackup() {
        return DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType();
    }

	/**
	 * Tests the data storage type, unlike TYPE.isSaasRepository, which tests for the SAAS location
	 * type.
	 */
	public boolean isSaasRepository() {
		return DATA_STORAGE_TYPE.SAAS_REPOSITORY == getDataStorageType();
	}

    /**
     * Promotes every pending edit: each of the 24 desired values, nulls included, is written into
     * its current field, and then the maintenance record applies its own. The desired fields keep
     * their values, so afterwards both sides match and areCriticalChanges returns false.
     * dataStorageType, compression, deduplication, encryption and the other fields without twins
     * are left untouched.
     */
    public BackupRepository applyEditChanges() {
		setName(getNameDesired())
			.setType(getTypeDesired())
			.setTransporterHost(getTransporterHostDesired())
			.setUsername(getUsernameDesired())
			.setPassword(getPasswordDesired())
			.setAdvancedMountOptions(getAdvancedMountOptionsDesired())
			.setDescription(getDescriptionDesired())
			.setPath(getPathDesired())
			.setDeviceType(getDeviceTypeDesired())
			.setConnectionType(getConnectionTypeDesired())
			.setServerName(getServerNameDesired())
			.setCofcIdentifier(getCofcIdentifierDesired())
			.setCatalystStoreName(getCatalystStoreNameDesired())
			.setAutoSize(getAutoSizeDesired())
			.setStorageSize(getStorageSizeDesired())
			.setMinStorageSize(getMinStorageSizeDesired())
			.setBucket(getBucketDesired())
			.setWasabiBucket(getWasabiBucketDesired())
			.setBackblazeBucket(getBackblazeBucketDesired())
			.setS3CompatibleBucket(getS3CompatibleBucketDesired())
			.setEnforceExplicitFileSystemSync(getEnforceExplicitFileSystemSyncDesired())
			.setRunUnderElevatedPrivileges(getRunUnderElevatedPrivilegesDesired())
            .setContainer(getContainerDesired())
            .setMsTenantId(getMsTenantIdDesired());

		// The maintenance record keeps its own pending values, and this call applies them in the
		// same step.
		maintenanceInfo.applyEditChanges();

		return this;
	}

    /**
     * True when any of 11 setting pairs differs. Name, description, the bucket and container
     * links, msTenantId and the appliance fields are left out, so editing only those is not
     * critical. ObjectUtils.notEqual is null-safe: two nulls count as equal, while null against a
     * value counts as a change. For example, path "/backups" with pathDesired "/backups2" gives
     * true, and a differing nameDesired alone gives false.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(getType(), getTypeDesired()) ||
            ObjectUtils.notEqual(getPath(), getPathDesired()) ||
            ObjectUtils.notEqual(getUsername(), getUsernameDesired()) ||
            ObjectUtils.notEqual(getPassword(), getPasswordDesired()) ||
            ObjectUtils.notEqual(getAdvancedMountOptions(), getAdvancedMountOptionsDesired()) ||
            ObjectUtils.notEqual(getTransporterHost(), getTransporterHostDesired()) ||
            ObjectUtils.notEqual(getAutoSize(), getAutoSizeDesired()) ||
            ObjectUtils.notEqual(getStorageSize(), getStorageSizeDesired()) ||
            ObjectUtils.notEqual(getMinStorageSize(), getMinStorageSizeDesired()) ||
            ObjectUtils.notEqual(getEnforceExplicitFileSystemSync(), getEnforceExplicitFileSystemSyncDesired()) ||
            ObjectUtils.notEqual(getRunUnderElevatedPrivileges(), getRunUnderElevatedPrivilegesDesired());
    }

    /**
     * Inverse of applyEditChanges over the same 24 pairs: each desired field is overwritten with
     * its current value, which discards the pending edit, and then the maintenance record rolls
     * back its own values. The maintenance record must be set.
     */
    public BackupRepository rollbackEditChanges() {
		setNameDesired(getName())
			.setDescriptionDesired(getDescription())
			.setTypeDesired(getType())
			.setPathDesired(getPath())
			.setDeviceTypeDesired(getDeviceType())
			.setConnectionTypeDesired(getConnectionType())
			.setServerNameDesired(getServerName())
			.setCofcIdentifierDesired(getCofcIdentifier())
			.setCatalystStoreNameDesired(getCatalystStoreName())
			.setUsernameDesired(getUsername())
			.setPasswordDesired(getPassword())
			.setAdvancedMountOptionsDesired(getAdvancedMountOptions())
			.setTransporterHostDesired(getTransporterHost())
			.setAutoSizeDesired(getAutoSize())
			.setStorageSizeDesired(getStorageSize())
			.setMinStorageSizeDesired(getMinStorageSize())
			.setBucketDesired(getBucket())
			.setWasabiBucketDesired(getWasabiBucket())
			.setBackblazeBucketDesired(getBackblazeBucket())
			.setS3CompatibleBucketDesired(getS3CompatibleBucket())
			.setContainerDesired(getContainer())
			.setMsTenantIdDesired(getMsTenantId())
			.setEnforceExplicitFileSystemSyncDesired(getEnforceExplicitFileSystemSync())
			.setRunUnderElevatedPrivilegesDesired(getRunUnderElevatedPrivileges());

		maintenanceInfo.rollbackEditChanges();

		return this;
	}

    /**
     * Matches either way: deviceType equal to the DEVICE_TYPE constant tested here, or mount
     * options that contain the keyword below anywhere in the string, in any letter case. A null
     * options string or a null device type only fails its own half of the test.
     */
    public boolean isDellEmcDevice() {
        boolean hasSetDdboostInOptions = Objects.nonNull(advancedMountOptions) && advancedMountOptions.toLowerCase().contains("ddboost");
        boolean isDellEmcDeviceType = Objects.nonNull(deviceType) && deviceType == DEVICE_TYPE.DELL_EMC;

        return isDellEmcDeviceType || hasSetDdboostInOptions;
    }

    /**
     * Tests the type and the data storage type only, without the stats flag that
     * isLocalImmutableObjectLockSupported also needs; LOCAL or AMAZON_EBS with full backups
     * qualifies.
     */
    public boolean canSupportLocalImmutableObjectLock() {
        return TYPE.supportsLocalObjectLock(getType()) &&
                DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType();
    }

    /**
     * Any one of the three provider checks is enough; each pairs a type test with the lock flag
     * reported by the matching bucket, container or stats record.
     */
    public boolean isImmutableObjectLockSupported() {
        return isS3CompatibleImmutableObjectLockSupported() ||
                isLocalImmutableObjectLockSupported() ||
                isAzureBlobImmutableObjectLockSupported();
    }

    /**
     * The type must be one of the four S3-compatible types, and the bucket matching that type must
     * report object lock.
     */
    public boolean isS3CompatibleImmutableObjectLockSupported() {
        return TYPE.isS3Compatible(getType()) && isObjectLockSupportedByS3CompatibleBucket();
    }

    public boolean isAzureBlobImmutableObjectLockSupported() {
        return TYPE.supportAzureBlobObjectLock(getType()) && isObjectLockSupportedByAzureBlob();
    }

    /**
     * A missing container means no lock support rather than an error.
     */
    private boolean isObjectLockSupportedByAzureBlob() {
        return Objects.nonNull(getContainer()) && getContainer().getSupportObjectLock();
    }

    /**
     * Covers only LOCAL and AMAZON_EBS repositories that store incremental backups with full
     * backups, and it also needs a stats record reporting object lock. For example, LOCAL with
     * FOREVER_INCREMENTAL gives false whatever the stats say.
     */
    public boolean isLocalImmutableObjectLockSupported() {
       return (isLocalIncrementalWithFullBackupRepository() ||
                isAmazonEbsIncrementalWithFullBackupRepository()
        ) && isObjectLockSupportedByRepository();
    }

    /**
     * No stats record means unsupported.
     */
    private boolean isObjectLockSupportedByRepository() {
        return Objects.nonNull(getStats()) && getStats().getObjectLockSupported();
    }

    /**
     * Looks only at the bucket matching the current type, so links to other providers' buckets are
     * ignored. A missing bucket, or any type not listed here, gives false.
     */
    private boolean isObjectLockSupportedByS3CompatibleBucket() {
        TYPE type = getType();

        if (type == TYPE.AMAZON_S3) {
            return Objects.nonNull(getBucket()) && getBucket().getSupportObjectLock();
        }

        if (type == TYPE.WASABI) {
            return Objects.nonNull(getWasabiBucket()) && getWasabiBucket().getSupportObjectLock();
        }

        if (type == TYPE.BACKBLAZE) {
            return Objects.nonNull(getBackblazeBucket()) && getBackblazeBucket().getSupportObjectLock();
        }

        if (type == TYPE.S3_COMPATIBLE) {
            return Objects.nonNull(getS3CompatibleBucket()) && getS3CompatibleBucket().getSupportObjectLock();
        }

        return false;
    }

    /**
     * This helper and the next one each supply one type branch for
     * isLocalImmutableObjectLockSupported, and both also require the incremental-with-full-backups
     * layout.
     */
    private boolean isLocalIncrementalWithFullBackupRepository() {
        return getType() == TYPE.LOCAL && isIncrementalWithFullBackup();
    }

    private boolean isAmazonEbsIncrementalWithFullBackupRepository() {
        return getType() == TYPE.AMAZON_EBS && isIncrementalWithFullBackup();
    }

    /**
     * Builds a new instance stamped with the given masterTenantVid and with the current time as
     * added, then copies column values from this one. update leaves id, added and masterTenantVid
     * alone, so the clone keeps its null id, which is generated on insert, and its new stamps,
     * while taking this instance's uuid. Linked records such as stats, stateInfo, maintenanceInfo,
     * the hosts, the buckets and the tenant are not copied, so the clone starts with them null.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        BackupRepository br =
                new BackupRepository()
                        .setMasterTenantVid(masterTenantVid)
                        .setAdded(DatetimeUtils.getCurrentDatetime());
        br.update(this);
        return br;
    }

    /**
     * Overwrites this instance with the other one's column values and returns this. The argument
     * must be a BackupRepository, or the cast throws ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((BackupRepository) newItem);
        return this;
    }

    /**
     * Field-by-field copy from br, covering current and desired values alike, including uuid, the
     * passwords and the updated and viewed timestamps. It skips id, added, masterTenantVid,
     * tenant, msTenantId and its twin, and every linked entity, so those keep whatever this
     * instance already holds.
     */
    private void update(BackupRepository br) {
        this.setAdvancedMountOptions(br.getAdvancedMountOptions())
        .setAdvancedMountOptionsDesired(br.getAdvancedMountOptionsDesired())
        .setAutoSize(br.getAutoSize())
        .setAutoSizeDesired(br.getAutoSizeDesired())
        .setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSync())
        .setEnforceExplicitFileSystemSyncDesired(br.getEnforceExplicitFileSystemSyncDesired())
        .setCatalystStoreName(br.getCatalystStoreName())
        .setCatalystStoreNameDesired(br.getCatalystStoreNameDesired())
        .setChunkSize(br.getChunkSize())
        .setCofcIdentifier(br.getCofcIdentifier())
        .setCofcIdentifierDesired(br.getCofcIdentifierDesired())
        .setCompression(br.getCompression())
        .setConnectionType(br.getConnectionType())
        .setConnectionTypeDesired(br.getConnectionTypeDesired())
        .setDataStorageType(br.getDataStorageType())
        .setDeduplication(br.getDeduplication())
        .setDeviceType(br.getDeviceType())
        .setDeviceTypeDesired(br.getDeviceTypeDesired())
        .setDescription(br.getDescription())
        .setDescriptionDesired(br.getDescriptionDesired())
        .setEncryption(br.getEncryption())
        .setEncryptionPassword(br.getEncryptionPassword())
        .setMinStorageSize(br.getMinStorageSize())
        .setMinStorageSizeDesired(br.getMinStorageSizeDesired())
        .setName(br.getName())
        .setNameDesired(br.getNameDesired())
        .setPath(br.getPath())
        .setPathDesired(br.getPathDesired())
        .setPassword(br.getPassword())
        .setPasswordDesired(br.getPasswordDesired())
        .setPreventModification(br.getPreventModification())
        .setServerName(br.getServerName())
        .setServerNameDesired(br.getServerNameDesired())
        .setStorageSize(br.getStorageSize())
        .setStorageSizeDesired(br.getStorageSizeDesired())
        .setType(br.getType())
        .setTypeDesired(br.getTypeDesired())
        .setUsername(br.getUsername())
        .setUsernameDesired(br.getUsernameDesired())
        .setUuid(br.getUuid())
        .setUpdated(br.getUpdated())
        .setVolumeType(br.getVolumeType())
        .setViewed(br.getViewed())
        .setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivileges())
        .setRunUnderElevatedPrivilegesDesired(br.getRunUnderElevatedPrivilegesDesired());
    }

    /**
     * Secrets print only as <null string>, <empty string> or *****, and provider-specific blocks
     * appear only when the type calls for them.
     */
    @Override
    public String toString() {
		// Bucket text is included when either the current type or the desired type is
		// S3-compatible.
		final boolean hasBucket = TYPE.isS3Compatible(type) || TYPE.isS3Compatible(typeDesired);

		String strBucket = ",\n bucket=";
		String strBucketDesired = ",\n bucketDesired=";

		// Only the first non-null link is shown, checked in the order Amazon, Wasabi, Backblaze,
		// S3-compatible; when none is set, the label is printed with nothing after it.
		if (Objects.nonNull(bucket)) {
            strBucket += bucket;
        } else if (Objects.nonNull(wasabiBucket)) {
			strBucket += wasabiBucket;
        } else if (Objects.nonNull(backblazeBucket)) {
            strBucket += backblazeBucket;
        } else if (Objects.nonNull(s3CompatibleBucket)) {
            strBucket += s3CompatibleBucket;
        }

		// The same choice is made for the desired links, independently of the current ones, so
		// current and desired may show different providers.
		if (Objects.nonNull(bucketDesired)) {
            strBucketDesired += bucketDesired;
        } else if (Objects.nonNull(wasabiBucketDesired)) {
			strBucketDesired += wasabiBucketDesired;
        } else if (Objects.nonNull(backblazeBucketDesired)) {
            strBucketDesired += backblazeBucketDesired;
        } else if (Objects.nonNull(s3CompatibleBucketDesired)) {
            strBucketDesired += s3CompatibleBucketDesired;
        }

    	// For example, type LOCAL with typeDesired AMAZON_EBS still prints the sizing block, since
    	// either value triggers it; the Azure block, by contrast, depends only on the current
    	// type.
    	return "BackupRepository{" +
				" id='" + id + '\'' +
    	        " uuid='" + uuid + '\'' +
                ", name=" + name +
                ", dataStorageType=" + dataStorageType +
    	        ", type=" + type +
                ", typeDesired=" + typeDesired +
                ", path='" + path + '\'' +
                ", pathDesired='" + pathDesired + '\'' +
                ", username='" + username + '\'' +
                ", usernameDesired='" + usernameDesired + '\'' +
    	        ", password=[" + (password == null ? "<null string>" : (password.isEmpty() ? "<empty string>" : "*****")) + ']' +
                ", passwordDesired=[" + (passwordDesired == null ? "<null string>" : (passwordDesired.isEmpty() ? "<empty string>" : "*****")) + ']' +
                ", advancedMountOptions='" + advancedMountOptions + '\'' +
                ", advancedMountOptionsDesired='" + advancedMountOptionsDesired + '\'' +
    	        ", compression=" + compression+
                ", deduplication=" + deduplication +
    	        ", encryption=" + encryption +
                ", encryptionPassword=[" + (encryptionPassword == null ? "<null string>" : (encryptionPassword.isEmpty() ? "<empty string>" : "*****")) + ']' +
    	        ", transporter=" + transporterHost +
                ", transporterDesired=" + transporterHostDesired +
		        ", enforceExplicitFileSystemSync=" + enforceExplicitFileSystemSync +
				", enforceExplicitFileSystemSyncDesired=" + enforceExplicitFileSystemSyncDesired +
				", runUnderElevatedPrivileges=" + runUnderElevatedPrivileges +
                ", runUnderElevatedPrivilegesDesired=" + runUnderElevatedPrivilegesDesired +
    	        (type == TYPE.AMAZON_EBS || typeDesired == TYPE.AMAZON_EBS ?
                         ",\n autoSize=" + autoSize +
                         ", autoSizeDesired=" + autoSizeDesired +
                         ", storageSize=" + storageSize +
                         ", storageSizeDesired=" + storageSizeDesired +
                         ", minStorageSize=" + minStorageSize +
                         ", minStorageSizeDesired=" + minStorageSizeDesired +
                         ", chunkSize=" + chunkSize +
                         ", volumeType=" + volumeType : "") +
                (type == TYPE.AZURE_BLOB ?
                        ",\n msTenantId=" + msTenantId +
                        ", msTenantIdDesired=" + msTenantIdDesired +
                        ", azureBlobContainer=" + container +
                        ", azureBlobContainerDesired=" + containerDesired : "") +
				(hasBucket ? strBucket + strBucketDesired : "") +
    	        (type == TYPE.DEDUPLICATION_APPLIANCE || typeDesired == TYPE.DEDUPLICATION_APPLIANCE ?
                         ", deviceType=" + deviceType +
                         ", deviceTypeDesired=" + deviceTypeDesired +
                         ", connectionType=" + connectionType +
                         ", connectionTypeDesired=" + connectionTypeDesired +
                         ", serverName=" + serverName +
                         ", serverNameDesired=" + serverNameDesired +
                         ", cofcIdentifier=" + cofcIdentifier +
                         ", cofcIdentifierDesired=" + cofcIdentifierDesired +
                         ", catalystStoreName=" + catalystStoreName +
                         ", catalystStoreNameDesired=" + catalystStoreNameDesired : "") +
                '}';
    }

    /**
     * Returns the name of the bucket matching the current type, or null for types without a
     * bucket. The matching link must be set, because its name is read without a null check.
     */
    public String getBucketName() {
        TYPE type = getType();

        if (type == TYPE.AMAZON_S3) {
            return getBucket().getName();
        }

        if (type == TYPE.WASABI) {
            return getWasabiBucket().getName();
        }

        if (type == TYPE.BACKBLAZE) {
            return getBackblazeBucket().getName();
        }

        if (type == TYPE.S3_COMPATIBLE) {
            return getS3CompatibleBucket().getName();
        }

        return null;
    }

    /**
     * Only Backblaze and generic S3-compatible buckets yield a pinned key, read from their
     * discovery item; other types give null. The matching bucket and its discovery item must both
     * be present.
     */
    public String getPinnedKey() {
        TYPE type = getType();

        if (type == TYPE.BACKBLAZE) {
            return getBackblazeBucket().getDiscoveryItem().getPinnedKey();
        }

        if (type == TYPE.S3_COMPATIBLE) {
            return getS3CompatibleBucket().getDiscoveryItem().getPinnedKey();
        }

        return null;
    }

    /**
     * Asks the bucket for the Backblaze and generic S3-compatible types; every other type, Amazon
     * S3 and Wasabi included, is treated as accessible.
     */
    public boolean isAccessibleBucket() {
        TYPE type = getType();

        if (type == TYPE.BACKBLAZE) {
            return getBackblazeBucket().isAccessible();
        }

        if (type == TYPE.S3_COMPATIBLE) {
            return getS3CompatibleBucket().isAccessible();
        }

        return  true;
    }

    public String getUuid() {
        return uuid;
    }

    public String getNameDesired() {
        return nameDesired;
    }

    public DATA_STORAGE_TYPE getDataStorageType() {
        return dataStorageType;
    }

    public TYPE getType() {
        return type;
    }

    public TYPE getTypeDesired() {
        return typeDesired;
    }

    public String getPath() {
        return path;
    }

    public String getPathDesired() {
        return pathDesired;
    }

    public String getUsername() {
        return username;
    }

    public String getUsernameDesired() {
        return usernameDesired;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordDesired() {
        return passwordDesired;
    }

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public String getAdvancedMountOptionsDesired() {
        return advancedMountOptionsDesired;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public TransporterHost getTransporterHostDesired() {
        return transporterHostDesired;
    }

    public Boolean getEncryption() {
        return encryption;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionDesired() {
        return descriptionDesired;
    }

    public Boolean getPreventModification() {
        return preventModification;
    }

    public BackupRepositoryStats getStats() {
        return stats;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public BackupRepositoryMaintenanceInfo getMaintenanceInfo() {
        return maintenanceInfo;
    }

    public Boolean getAutoSize() {
        return autoSize;
    }

    public Boolean getAutoSizeDesired() {
        return autoSizeDesired;
    }

    public Long getStorageSize() {
        return storageSize;
    }

    public Long getStorageSizeDesired() {
        return storageSizeDesired;
    }

    public Long getMinStorageSize() {
        return minStorageSize;
    }

    public Long getMinStorageSizeDesired() {
        return minStorageSizeDesired;
    }

    public Long getChunkSize() {
        return chunkSize;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public Bucket getBucket() {
        return bucket;
    }

    public Bucket getBucketDesired() {
        return bucketDesired;
    }

    public WasabiBucket getWasabiBucket() {
		return wasabiBucket;
	}

    public WasabiBucket getWasabiBucketDesired() {
        return wasabiBucketDesired;
    }

    public AzureBlobContainer getContainer() {
        return container;
    }

    public AzureBlobContainer getContainerDesired() {
        return containerDesired;
    }

    public String getMsTenantId() {
        return msTenantId;
    }

    public String getMsTenantIdDesired() {
        return msTenantIdDesired;
    }

    public BackblazeBucket getBackblazeBucket() {
        return backblazeBucket;
    }

    public BackblazeBucket getBackblazeBucketDesired() {
        return backblazeBucketDesired;
    }

    public S3CompatibleBucket getS3CompatibleBucket() {
        return s3CompatibleBucket;
    }

    public S3CompatibleBucket getS3CompatibleBucketDesired() {
        return s3CompatibleBucketDesired;
    }

    public DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public DEVICE_TYPE getDeviceTypeDesired() {
        return deviceTypeDesired;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public CONNECTION_TYPE getConnectionTypeDesired() {
        return connectionTypeDesired;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerNameDesired() {
        return serverNameDesired;
    }

    public String getCofcIdentifier() {
        return cofcIdentifier;
    }

    public String getCofcIdentifierDesired() {
        return cofcIdentifierDesired;
    }

    public String getCatalystStoreName() {
        return catalystStoreName;
    }

    public String getCatalystStoreNameDesired() {
        return catalystStoreNameDesired;
    }

    public Boolean getRunUnderElevatedPrivileges() {
        return runUnderElevatedPrivileges;
    }

    public Boolean getRunUnderElevatedPrivilegesDesired() {
        return runUnderElevatedPrivilegesDesired;
    }

    public DateTime getAdded() {
        return added;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Boolean getEnforceExplicitFileSystemSync() {
        return enforceExplicitFileSystemSync;
    }

    public Boolean getEnforceExplicitFileSystemSyncDesired() {
        return enforceExplicitFileSystemSyncDesired;
    }

    /**
     * Each setter assigns its argument without any check and returns this, so calls chain as they
     * do in applyEditChanges, rollbackEditChanges and update.
     */
    public BackupRepository setId(final Long id) {
        this.id = id;
        return this;
    }

    public BackupRepository setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public BackupRepository setName(final String name) {
        this.name = name;
        return this;
    }

    public BackupRepository setNameDesired(final String nameDesired) {
        this.nameDesired = nameDesired;
        return this;
    }

    public BackupRepository setDataStorageType(final DATA_STORAGE_TYPE dataStorageType) {
        this.dataStorageType = dataStorageType;
        return this;
    }

    public BackupRepository setType(final TYPE type) {
        this.type = type;
        return this;
    }

    public BackupRepository setTypeDesired(final TYPE typeDesired) {
        this.typeDesired = typeDesired;
        return this;
    }

    public BackupRepository setPath(final String path) {
        this.path = path;
        return this;
    }

    public BackupRepository setPathDesired(final String pathDesired) {
        this.pathDesired = pathDesired;
        return this;
    }

    public BackupRepository setUsername(final String username) {
        this.username = username;
        return this;
    }

    public BackupRepository setUsernameDesired(final String usernameDesired) {
        this.usernameDesired = usernameDesired;
        return this;
    }

    public BackupRepository setPassword(final String password) {
        this.password = password;
        return this;
    }

    public BackupRepository setPasswordDesired(final String passwordDesired) {
        this.passwordDesired = passwordDesired;
        return this;
    }

    public BackupRepository
    setAdvancedMountOptions(final String advancedMountOptions) {
        this.advancedMountOptions = advancedMountOptions;
        return this;
    }

    public BackupRepository
    setAdvancedMountOptionsDesired(final String advancedMountOptionsDesired) {
        this.advancedMountOptionsDesired = advancedMountOptionsDesired;
        return this;
    }

    public BackupRepository
    setTransporterHost(final TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public BackupRepository
    setTransporterHostDesired(final TransporterHost transporterHostDesired) {
        this.transporterHostDesired = transporterHostDesired;
        return this;
    }

    public BackupRepository setCompression(final COMPRESSION compression) {
        this.compression = compression;
        return this;
    }

    public BackupRepository setDeduplication(final Boolean deduplication) {
        this.deduplication = deduplication;
        return this;
    }

    public BackupRepository setEncryption(final Boolean encryption) {
        this.encryption = encryption;
        return this;
    }

    public BackupRepository setEncryptionPassword(final String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
        return this;
    }

    public BackupRepository setDescription(final String description) {
        this.description = description;
        return this;
    }

    public BackupRepository setDescriptionDesired(final String descriptionDesired) {
        this.descriptionDesired = descriptionDesired;
        return this;
    }

    public BackupRepository setPreventModification(final Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    /**
     * Replacing stats, stateInfo or maintenanceInfo swaps the cascaded one-to-one record, so later
     * persistence operations on this repository reach the new record.
     */
    public BackupRepository setStats(final BackupRepositoryStats stats) {
        this.stats = stats;
        return this;
    }

    public BackupRepository setStateInfo(final StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public BackupRepository
    setMaintenanceInfo(final BackupRepositoryMaintenanceInfo maintenanceInfo) {
        this.maintenanceInfo = maintenanceInfo;
        return this;
    }

    public BackupRepository setAutoSize(final Boolean autoSize) {
        this.autoSize = autoSize;
        return this;
    }

    public BackupRepository setAutoSizeDesired(final Boolean autoSizeDesired) {
        this.autoSizeDesired = autoSizeDesired;
        return this;
    }

    public BackupRepository setStorageSize(final Long storageSize) {
        this.storageSize = storageSize;
        return this;
    }

    public BackupRepository setStorageSizeDesired(final Long storageSizeDesired) {
        this.storageSizeDesired = storageSizeDesired;
        return this;
    }

    public BackupRepository setMinStorageSize(final Long minStorageSize) {
        this.minStorageSize = minStorageSize;
        return this;
    }

    public BackupRepository setMinStorageSizeDesired(final Long minStorageSizeDesired) {
        this.minStorageSizeDesired = minStorageSizeDesired;
        return this;
    }

    public BackupRepository setChunkSize(final Long chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public BackupRepository setVolumeType(final String volumeType) {
        this.volumeType = volumeType;
        return this;
    }

    public BackupRepository setBucket(final Bucket bucket) {
        this.bucket = bucket;
        return this;
    }

    public BackupRepository setBucketDesired(final Bucket bucketDesired) {
        this.bucketDesired = bucketDesired;
        return this;
    }

    public BackupRepository setWasabiBucket(final WasabiBucket wasabiBucket) {
        this.wasabiBucket = wasabiBucket;
        return this;
    }

    public BackupRepository setWasabiBucketDesired(final WasabiBucket wasabiBucketDesired) {
        this.wasabiBucketDesired = wasabiBucketDesired;
        return this;
    }

    public BackupRepository setContainer(final AzureBlobContainer container) {
        this.container = container;
        return this;
    }

    public BackupRepository setContainerDesired(final AzureBlobContainer containerDesired) {
        this.containerDesired = containerDesired;
        return this;
    }

    public BackupRepository setMsTenantId(final String msTenantId) {
        this.msTenantId = msTenantId;
        return this;
    }

    public BackupRepository setMsTenantIdDesired(final String msTenantIdDesired) {
        this.msTenantIdDesired = msTenantIdDesired;
        return this;
    }

    public BackupRepository setBackblazeBucket(final BackblazeBucket backblazeBucket) {
        this.backblazeBucket = backblazeBucket;
        return this;
    }

    public BackupRepository
    setBackblazeBucketDesired(final BackblazeBucket backblazeBucketDesired) {
        this.backblazeBucketDesired = backblazeBucketDesired;
        return this;
    }

    public BackupRepository
    setS3CompatibleBucket(final S3CompatibleBucket s3CompatibleBucket) {
        this.s3CompatibleBucket = s3CompatibleBucket;
        return this;
    }

    public BackupRepository
    setS3CompatibleBucketDesired(final S3CompatibleBucket s3CompatibleBucketDesired) {
        this.s3CompatibleBucketDesired = s3CompatibleBucketDesired;
        return this;
    }

    public BackupRepository setDeviceType(final DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public BackupRepository setDeviceTypeDesired(final DEVICE_TYPE deviceTypeDesired) {
        this.deviceTypeDesired = deviceTypeDesired;
        return this;
    }

    public BackupRepository setConnectionType(final CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public BackupRepository
    setConnectionTypeDesired(final CONNECTION_TYPE connectionTypeDesired) {
        this.connectionTypeDesired = connectionTypeDesired;
        return this;
    }

    public BackupRepository setServerName(final String serverName) {
        this.serverName = serverName;
        return this;
    }

    public BackupRepository setServerNameDesired(final String serverNameDesired) {
        this.serverNameDesired = serverNameDesired;
        return this;
    }

    public BackupRepository setCofcIdentifier(final String cofcIdentifier) {
        this.cofcIdentifier = cofcIdentifier;
        return this;
    }

    public BackupRepository setCofcIdentifierDesired(final String cofcIdentifierDesired) {
        this.cofcIdentifierDesired = cofcIdentifierDesired;
        return this;
    }

    public BackupRepository setCatalystStoreName(final String catalystStoreName) {
        this.catalystStoreName = catalystStoreName;
        return this;
    }

    public BackupRepository
    setCatalystStoreNameDesired(final String catalystStoreNameDesired) {
        this.catalystStoreNameDesired = catalystStoreNameDesired;
        return this;
    }

    public BackupRepository
    setRunUnderElevatedPrivileges(final Boolean runUnderElevatedPrivileges) {
        this.runUnderElevatedPrivileges = runUnderElevatedPrivileges;
        return this;
    }

    public BackupRepository
    setRunUnderElevatedPrivilegesDesired(final Boolean runUnderElevatedPrivilegesDesired) {
        this.runUnderElevatedPrivilegesDesired = runUnderElevatedPrivilegesDesired;
        return this;
    }

    /**
     * added is set here and by cloneInstance only; update never touches it.
     */
    public BackupRepository setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public BackupRepository setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public BackupRepository setViewed(final DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    /**
     * Because the tenant is mapped through a join table, assigning one affects a row of
     * TenantRepositoryReferences rather than a column of this table.
     */
    public BackupRepository setTenant(final Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public BackupRepository setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public BackupRepository
    setEnforceExplicitFileSystemSync(final Boolean enforceExplicitFileSystemSync) {
        this.enforceExplicitFileSystemSync = enforceExplicitFileSystemSync;
        return this;
    }

    public BackupRepository
    setEnforceExplicitFileSystemSyncDesired(final Boolean enforceExplicitFileSystemSyncDesired) {
        this.enforceExplicitFileSystemSyncDesired = enforceExplicitFileSystemSyncDesired;
        return this;
    }

    public enum DATA_STORAGE_TYPE {
		FOREVER_INCREMENTAL,
        INCREMENTAL_WITH_FULL_BACKUPS,
        SAAS_REPOSITORY
	}

	public enum TYPE {
        SHARE,
        LOCAL,
        NFS_SHARE,
        AMAZON_EBS,
        AMAZON_S3,
        SAAS,
        DEDUPLICATION_APPLIANCE,
        WASABI,
        AZURE_BLOB,
        BACKBLAZE,
        S3_COMPATIBLE;

		/**
		 * Holds the same four constants that isS3Compatible tests, so the array and that method
		 * must change together.
		 */
		private static final TYPE[] S3_COMPATIBLE_TYPE = { AMAZON_S3, WASABI, BACKBLAZE, S3_COMPATIBLE };

		public static TYPE[] getS3Compatible() {
			return S3_COMPATIBLE_TYPE;
		}

		public static boolean isS3Compatible(TYPE type) {
			return type == AMAZON_S3 ||
					type == WASABI ||
                    type == BACKBLAZE ||
                    type == S3_COMPATIBLE;
		}

        /**
         * Cloud here means the four S3-compatible types plus AZURE_BLOB, and hasCapacity returns
         * the negation of this test.
         */
        public static boolean isCloudRepository(TYPE type) {
            return isS3Compatible(type) || type == AZURE_BLOB;
        }

        /**
         * Matches only AMAZON_S3, which is narrower than isS3Compatible.
         */
        public static boolean supportsS3ObjectLock(TYPE type) {
			return type == AMAZON_S3;
		}

        /**
         * The two types whose lock support is read from the repository stats rather than from a
         * bucket.
         */
        public static boolean supportsLocalObjectLock(TYPE type) {
            return type == LOCAL || type == AMAZON_EBS;
        }

        public static boolean supportAzureBlobObjectLock(TYPE type) {
            return type == AZURE_BLOB;
        }

		/**
		 * Tests for the SAAS location type, whereas the instance method of the same name tests
		 * dataStorageType.
		 */
		public static boolean isSaasRepository(TYPE type) {
			return type == SAAS;
		}
	}

	/**
	 * Stored by position like the enums above; the first constant is the one the appliance-kind
	 * check matches.
	 */
	public enum DEVICE_TYPE {
        DELL_EMC,
        HPE,
        NEC_HYDRASTOR
	}

	/**
	 * Also stored by position, so new constants belong at the end.
	 */
	public enum CONNECTION_TYPE {
        FIBRE_CHANNEL,
        IP
	}
}
