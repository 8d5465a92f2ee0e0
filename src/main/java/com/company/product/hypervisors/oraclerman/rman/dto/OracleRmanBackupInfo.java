/*
 * Holds one backup record as a mutable value object whose setters return the same instance, so a
 * caller can fill it in one chained expression. The backup type, status and device type reuse
 * enums nested in the savepoint model. isAvailable looks only at the status field. toString prints
 * all twelve fields, unset ones included, for logging.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;

import org.joda.time.DateTime;

/**
 * Every field is a wrapper or reference type, so each one stays null until its setter is called;
 * nothing here checks values or supplies defaults.
 */
public class OracleRmanBackupInfo {
    private Long id;
    private OracleRmanDatabaseSavepoint.BACKUP_TYPE backupType;
    private OracleRmanDatabaseSavepoint.STATUS status;
    private OracleRmanDatabaseSavepoint.DEVICE_TYPE deviceType;
    private String name;
    private String key;
    private Integer level;
    private Boolean compressed;
    /**
     * Boxed Long rather than long, so an unset SCN reads back as null; unboxing it into a
     * primitive without a check throws NullPointerException.
     */
    private Long scn;
    /**
     * Uses Joda DateTime, so callers have to pass Joda values rather than java.time types.
     */
    private DateTime scnTime;
    private Long size;
    private String backupPiece;

    public Long getId() {
        return id;
    }

    /**
     * Returns this rather than void so calls chain, for example new
     * OracleRmanBackupInfo().setId(1L).setName(n); every setter below follows the same pattern.
     */
    public OracleRmanBackupInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public OracleRmanDatabaseSavepoint.BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public OracleRmanBackupInfo setBackupType(OracleRmanDatabaseSavepoint.BACKUP_TYPE backupType) {
        this.backupType = backupType;
        return this;
    }

    public OracleRmanDatabaseSavepoint.STATUS getStatus() {
        return status;
    }

    public OracleRmanBackupInfo setStatus(OracleRmanDatabaseSavepoint.STATUS status) {
        this.status = status;
        return this;
    }

    public OracleRmanDatabaseSavepoint.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public OracleRmanBackupInfo setDeviceType(OracleRmanDatabaseSavepoint.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public String getName() {
        return name;
    }

    public OracleRmanBackupInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getKey() {
        return key;
    }

    public OracleRmanBackupInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public Integer getLevel() {
        return level;
    }

    public OracleRmanBackupInfo setLevel(Integer level) {
        this.level = level;
        return this;
    }

    public Boolean getCompressed() {
        return compressed;
    }

    public OracleRmanBackupInfo setCompressed(Boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public Long getScn() {
        return scn;
    }

    public OracleRmanBackupInfo setScn(Long scn) {
        this.scn = scn;
        return this;
    }

    public DateTime getScnTime() {
        return scnTime;
    }

    public OracleRmanBackupInfo setScnTime(DateTime scnTime) {
        this.scnTime = scnTime;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public OracleRmanBackupInfo setSize(Long size) {
        this.size = size;
        return this;
    }

    public String getBackupPiece() {
        return backupPiece;
    }

    public OracleRmanBackupInfo setBackupPiece(String backupPiece) {
        this.backupPiece = backupPiece;
        return this;
    }

    /**
     * Calls equals on the constant rather than on the field, so a record whose status was never
     * set yields false instead of throwing.
     */
    public boolean isAvailable(){
        return OracleRmanDatabaseSavepoint.STATUS.AVAILABLE.equals(getStatus());
    }

    @Override
    public String toString() {
        // String concatenation turns null fields into the text null, so this never throws on a
        // partly filled object; backupPiece is printed right after name rather than in declaration
        // order.
        return "OracleRmanBackupInfo{" +
        		"id: " + id +
                ", backupType: " + backupType +
                ", status: " + status +
                ", deviceType: " + deviceType +
                ", name: " + name +
                ", backupPiece: " + backupPiece +
                ", key: " + key +
                ", level: " + level +
                ", compressed: " + compressed +
                ", scn: " + scn +
                ", scnTime: " + scnTime +
                ", size: " + size +
                '}';
    }
}
