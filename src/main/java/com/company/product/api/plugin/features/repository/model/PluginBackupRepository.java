/*
 * Carries what is needed to reach and write a backup repository: its location and mount
 * credentials, the device type, the transporter host that serves it, and the compression,
 * deduplication and encryption settings. Every field but pinnedKey is set through the one
 * constructor. Lombok adds chainable setters, so callers can adjust an instance afterwards. It
 * implements PluginBackupDataStorage, as the tape locations do, so it can go wherever that type is
 * taken.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A backup repository and the transporter that serves it.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class PluginBackupRepository implements PluginBackupDataStorage {
    private String uuid;
    private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType;
    private RepositoryConstants.TYPE type;
    private String path;
    private String name;
    private String username;
    /**
     * Excluded from the Lombok toString, so printing the object does not show the password;
     * encryptionPassword below is excluded the same way.
     */
    @ToString.Exclude
    private String password;
    private String advancedMountOptions;
    private RepositoryConstants.DEVICE_TYPE deviceType;
    private TransporterHostInfo transporterHostInfo;
    private RepositoryConstants.COMPRESSION compression;
    private Boolean deduplication;
    private Boolean encryption;
    @ToString.Exclude
    private String encryptionPassword;
    private Boolean enforceExplicitFileSystemSync;
    private boolean runUnderElevatedPrivileges;
    private String msTenantId;
    private String pinnedKey;

    /**
     * Declaring this constructor means Java adds no no-argument one, so every instance is built
     * here. The adjacent String parameters (path, name, username, password, advancedMountOptions)
     * are positional, and swapping two of them still compiles.
     */
    public PluginBackupRepository(String uuid, RepositoryConstants.DATA_STORAGE_TYPE dataStorageType, RepositoryConstants.TYPE type, String path,
                                  String name, String username, String password, String advancedMountOptions,
                                  RepositoryConstants.DEVICE_TYPE deviceType, TransporterHostInfo transporterHostInfo,
                                  RepositoryConstants.COMPRESSION compression, Boolean deduplication, Boolean encryption, String encryptionPassword,
                                  Boolean enforceExplicitFileSystemSync, boolean runUnderElevatedPrivileges, String msTenantId) {
        this.uuid = uuid;
        this.dataStorageType = dataStorageType;
        this.type = type;
        this.path = path;
        this.name = name;
        this.username = username;
        this.password = password;
        this.advancedMountOptions = advancedMountOptions;
        this.deviceType = deviceType;
        this.transporterHostInfo = transporterHostInfo;
        this.compression = compression;
        this.deduplication = deduplication;
        this.encryption = encryption;
        this.encryptionPassword = encryptionPassword;
        this.enforceExplicitFileSystemSync = enforceExplicitFileSystemSync;
        this.runUnderElevatedPrivileges = runUnderElevatedPrivileges;
        this.msTenantId = msTenantId;
    }

    /**
     * Returns false when compression is null or DISABLED and true for any other constant, so an
     * unset value counts as off; for example, compression null gives false.
     */
    public boolean isCompressionEnabled() {
        return compression != null && compression != RepositoryConstants.COMPRESSION.DISABLED;
    }
}
