/*
 * Row bean filled by Hibernate's aliasToBean transformer in TapeBackupDataMiningDao, where each
 * select alias is matched to the property of the same name; the setters return this so rows can
 * also be built by chaining.
 */
package com.company.product.services.tape.backup.mining.dto;

import com.company.product.constants.CommonConstants;

import org.joda.time.DateTime;

public class TapeBackupResultTransformer {

    private Long id;
    private String name;
    private CommonConstants.HvType hvType;
    /**
     * Filled from the correlated COUNT subquery; being primitive, it stays 0 if the alias is never
     * set.
     */
    private long tapeCartridgeCount;
    private String locationName;
    /**
     * Filled from the correlated COUNT of distinct savepoints that have tape backups; stays 0 if
     * never set.
     */
    private long savepointCount;
    /**
     * Holds max(savepoints.created); null for an object without savepoints, since the left join
     * then leaves only nulls to aggregate.
     */
    private DateTime lastSavepoint;

    public Long getId() {
        return id;
    }

    public TapeBackupResultTransformer setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public TapeBackupResultTransformer setName(String name) {
        this.name = name;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public TapeBackupResultTransformer setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public long getTapeCartridgeCount() {
        return tapeCartridgeCount;
    }

    public TapeBackupResultTransformer setTapeCartridgeCount(long tapeCartridgeCount) {
        this.tapeCartridgeCount = tapeCartridgeCount;
        return this;
    }

    public String getLocationName() {
        return locationName;
    }

    public TapeBackupResultTransformer setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public long getSavepointCount() {
        return savepointCount;
    }

    public TapeBackupResultTransformer setSavepointCount(long savepointCount) {
        this.savepointCount = savepointCount;
        return this;
    }

    public DateTime getLastSavepoint() {
        return lastSavepoint;
    }

    public TapeBackupResultTransformer setLastSavepoint(DateTime lastSavepoint) {
        this.lastSavepoint = lastSavepoint;
        return this;
    }
}
