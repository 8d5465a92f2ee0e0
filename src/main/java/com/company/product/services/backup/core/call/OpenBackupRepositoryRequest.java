/*
 * Collects every parameter for opening or creating a backup repository in one mutable bean that
 * callers fill by chaining setters, each of which returns this. The fields fall into groups:
 * common connection details, local volume sizing, per-provider cloud account, region and bucket
 * ids, shared-device settings, and a few repository-wide options at the end. Nothing is validated
 * here, and setting a field in one group never clears or changes another, so which fields matter
 * is left to the code that reads the request. Every field is a boxed or object type, so any field
 * never set stays null.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepository;

public class OpenBackupRepositoryRequest {

    /**
     * Boxed Long like every numeric field here, so null marks an id that was never set, and code
     * reading it can tell that apart from 0.
     */
    private Long transporterId;

    private String name;
    private String description;
    /**
     * Repository kind as a BackupRepository.TYPE value. It has no default and stays null until
     * setType is called.
     */
    private BackupRepository.TYPE type;
    private String path;
    private String username;
    private String password;
    /**
     * Kept as one raw string; nothing in this class parses, splits or checks the options.
     */
    private String advancedMountOptions;

    //used when creating local repository
    private Long storageSize;
    private Long chunkSize;
    /**
     * The Boolean fields here have three states: null, TRUE and FALSE. Unboxing a null one into a
     * boolean throws NullPointerException, so readers must check for null first.
     */
    private Boolean autoSize;
    private String volumeType;
    /**
     * Stored apart from password, so one request can hold a connection login and an encryption
     * password at the same time.
     */
    private String encryptionPassword;
    private Boolean preventModification;

    //used when creating AWS S3
    private Long awsAccountId;
    private Long regionId;
    private Long bucketId;

    //used when creating Wasabi
    private Long wasabiAccountId;
    private Long wasabiRegionId;
    private Long wasabiBucketId;

    //used when creating Azure Blob
    private Long azureBlobContainerId;

    //used when creating Backblaze
    private Long backblazeAccountId;
    private Long backblazeBucketId;

    //used when creating S3 compatible
    private Long s3CompatibleAccountId;
    private Long s3CompatibleBucketId;


    // used when creating shared repository
    private BackupRepository.DEVICE_TYPE deviceType;
    private BackupRepository.CONNECTION_TYPE connectionType;
    private String serverName;
    /**
     * Plain string, stored and returned as given with no format check.
     */
    private String cofcIdentifier;
    private String catalystStoreName;

    /**
     * The caller's MaintenanceInfo object is kept by reference, so changes made to it after
     * setMaintenanceInfo are seen through getMaintenanceInfo.
     */
    private MaintenanceInfo maintenanceInfo;

    /**
     * Not tied to any of the creation groups above; stays null unless set.
     */
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;

    /**
     * Tri-state like the other Boolean fields: null means the caller gave no value.
     */
    private Boolean enforceExplicitFileSystemSync;

    private Boolean runUnderElevatedPrivileges;

    /**
     * Getters return each field exactly as stored, null included, with no defaults filled in.
     */
    public Long getTransporterId() {
        return transporterId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public BackupRepository.TYPE getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public Long getStorageSize() {
        return storageSize;
    }

    public Long getChunkSize() {
        return chunkSize;
    }

    public Boolean getAutoSize() {
        return autoSize;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public Boolean getPreventModification() {
        return preventModification;
    }

    public Long getAwsAccountId() {
        return awsAccountId;
    }

    public Long getRegionId() {
        return regionId;
    }

    public Long getBucketId() {
        return bucketId;
    }

    public Long getWasabiAccountId() {
        return wasabiAccountId;
    }

    public Long getWasabiRegionId() {
        return wasabiRegionId;
    }

    public Long getWasabiBucketId() {
        return wasabiBucketId;
    }

    public Long getAzureBlobContainerId() {
        return azureBlobContainerId;
    }

    public Long getBackblazeAccountId() {
        return backblazeAccountId;
    }

    public Long getBackblazeBucketId() {
        return backblazeBucketId;
    }

    public Long getS3CompatibleAccountId() {
        return s3CompatibleAccountId;
    }

    public Long getS3CompatibleBucketId() {
        return s3CompatibleBucketId;
    }

    public BackupRepository.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public BackupRepository.CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public String getServerName() {
        return serverName;
    }

    public String getCofcIdentifier() {
        return cofcIdentifier;
    }

    public String getCatalystStoreName() {
        return catalystStoreName;
    }

    public MaintenanceInfo getMaintenanceInfo() {
        return maintenanceInfo;
    }

    public BackupRepository.DATA_STORAGE_TYPE getDataStorageType() {
        return dataStorageType;
    }

    public Boolean getEnforceExplicitFileSystemSync() {
        return enforceExplicitFileSystemSync;
    }

    public Boolean getRunUnderElevatedPrivileges() {
        return runUnderElevatedPrivileges;
    }

    /**
     * Setters assign without any check and return this, so a request can be built in one chain,
     * e.g. new OpenBackupRepositoryRequest().setName("repo").setType(t).setPath(p). Calling a
     * setter again keeps only the last value.
     */
    public OpenBackupRepositoryRequest setTransporterId(Long transporterId) {
        this.transporterId = transporterId;
        return this;
    }

    public OpenBackupRepositoryRequest setName(String name) {
        this.name = name;
        return this;
    }

    public OpenBackupRepositoryRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public OpenBackupRepositoryRequest setType(BackupRepository.TYPE type) {
        this.type = type;
        return this;
    }

    public OpenBackupRepositoryRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public OpenBackupRepositoryRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public OpenBackupRepositoryRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public OpenBackupRepositoryRequest setAdvancedMountOptions(String advancedMountOptions) {
        this.advancedMountOptions = advancedMountOptions;
        return this;
    }

    /**
     * No range check is made here, so null, zero or negative sizes pass through unchanged.
     */
    public OpenBackupRepositoryRequest setStorageSize(Long storageSize) {
        this.storageSize = storageSize;
        return this;
    }

    public OpenBackupRepositoryRequest setChunkSize(Long chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public OpenBackupRepositoryRequest setAutoSize(Boolean autoSize) {
        this.autoSize = autoSize;
        return this;
    }

    public OpenBackupRepositoryRequest setVolumeType(String volumeType) {
        this.volumeType = volumeType;
        return this;
    }

    /**
     * Kept separate from setPassword; setting one never changes the other.
     */
    public OpenBackupRepositoryRequest setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
        return this;
    }

    public OpenBackupRepositoryRequest setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public OpenBackupRepositoryRequest setAwsAccountId(Long awsAccountId) {
        this.awsAccountId = awsAccountId;
        return this;
    }

    public OpenBackupRepositoryRequest setRegionId(Long regionId) {
        this.regionId = regionId;
        return this;
    }

    public OpenBackupRepositoryRequest setBucketId(Long bucketId) {
        this.bucketId = bucketId;
        return this;
    }

    public OpenBackupRepositoryRequest setWasabiAccountId(Long wasabiAccountId) {
        this.wasabiAccountId = wasabiAccountId;
        return this;
    }

    public OpenBackupRepositoryRequest setWasabiRegionId(Long wasabiRegionId) {
        this.wasabiRegionId = wasabiRegionId;
        return this;
    }

    public OpenBackupRepositoryRequest setWasabiBucketId(Long wasabiBucketId) {
        this.wasabiBucketId = wasabiBucketId;
        return this;
    }

    public OpenBackupRepositoryRequest setAzureBlobContainerId(Long azureBlobContainerId) {
        this.azureBlobContainerId = azureBlobContainerId;
        return this;
    }

    public OpenBackupRepositoryRequest setBackblazeAccountId(Long backblazeAccountId) {
        this.backblazeAccountId = backblazeAccountId;
        return this;
    }

    public OpenBackupRepositoryRequest setBackblazeBucketId(Long backblazeBucketId) {
        this.backblazeBucketId = backblazeBucketId;
        return this;
    }

    public OpenBackupRepositoryRequest setS3CompatibleAccountId(Long s3CompatibleAccountId) {
        this.s3CompatibleAccountId = s3CompatibleAccountId;
        return this;
    }

    public OpenBackupRepositoryRequest setS3CompatibleBucketId(Long s3CompatibleBucketId) {
        this.s3CompatibleBucketId = s3CompatibleBucketId;
        return this;
    }

    public OpenBackupRepositoryRequest setDeviceType(BackupRepository.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public OpenBackupRepositoryRequest setConnectionType(BackupRepository.CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public OpenBackupRepositoryRequest setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public OpenBackupRepositoryRequest setCofcIdentifier(String cofcIdentifier) {
        this.cofcIdentifier = cofcIdentifier;
        return this;
    }

    public OpenBackupRepositoryRequest setCatalystStoreName(String catalystStoreName) {
        this.catalystStoreName = catalystStoreName;
        return this;
    }

    /**
     * Stores the reference itself; passing null clears any earlier value.
     */
    public OpenBackupRepositoryRequest setMaintenanceInfo(MaintenanceInfo maintenanceInfo) {
        this.maintenanceInfo = maintenanceInfo;
        return this;
    }

    public OpenBackupRepositoryRequest setDataStorageType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        this.dataStorageType = dataStorageType;
        return this;
    }

    public OpenBackupRepositoryRequest setEnforceExplicitFileSystemSync(Boolean enforceExplicitFileSystemSync) {
        this.enforceExplicitFileSystemSync = enforceExplicitFileSystemSync;
        return this;
    }

    public OpenBackupRepositoryRequest setRunUnderElevatedPrivileges(Boolean runUnderElevatedPrivileges) {
        this.runUnderElevatedPrivileges = runUnderElevatedPrivileges;
        return this;
    }
}
