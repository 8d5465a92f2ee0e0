/*
 * Mutable summary of one backup repository: capacity figures, deduplication and compression
 * settings with their ratios, the transporter and path, and cloud-style location fields. Every
 * setter returns this, so a caller can fill an instance in one chained expression.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import com.company.product.api.constants.ApiConstants;

public class BackupRepositorySummaryDto {

    /**
     * The four capacity figures are boxed Long, so null, meaning never set, stays distinct from a
     * real zero.
     */
    private Long size;
    private Long free;
    private Long allocated;
    private Long consumed;
    /**
     * Primitive flags default to false until set, so an unset flag cannot be told apart from an
     * explicit false.
     */
    private boolean attached;
    private boolean deduplication;
    private ApiConstants.COMPRESSION compression;
    /**
     * Primitive ratios default to 0 when never set; a 0 can mean either unset or a real zero
     * ratio.
     */
    private int deduplicationRatio;
    private int compressionRatio;
    private String transporterName;
    private String path;
    private String dataStorageType;
    private String type;
    /**
     * Bucket, storage account and storage container are plain strings left null unless a caller
     * sets them.
     */
    private String bucket;
    private String storageAccount;
    private String storageContainer;

    public Long getSize() {
        return size;
    }

    /**
     * Returning this lets calls chain, e.g. new
     * BackupRepositorySummaryDto().setSize(a).setFree(b).
     */
    public BackupRepositorySummaryDto setSize(Long size) {
        this.size = size;
        return this;
    }

    public Long getFree() {
        return free;
    }

    public BackupRepositorySummaryDto setFree(Long free) {
        this.free = free;
        return this;
    }

    public Long getAllocated() {
        return allocated;
    }

    public BackupRepositorySummaryDto setAllocated(Long allocated) {
        this.allocated = allocated;
        return this;
    }

    public Long getConsumed() {
        return consumed;
    }

    public BackupRepositorySummaryDto setConsumed(Long consumed) {
        this.consumed = consumed;
        return this;
    }

    /**
     * Boolean getters use the get prefix rather than is, so anything reading properties by name
     * must expect getDeduplication and getAttached.
     */
    public boolean getDeduplication() {
        return deduplication;
    }

    public BackupRepositorySummaryDto setDeduplication(boolean deduplication) {
        this.deduplication = deduplication;
        return this;
    }

    public ApiConstants.COMPRESSION getCompression() {
        return compression;
    }

    public BackupRepositorySummaryDto setCompression(ApiConstants.COMPRESSION compression) {
        this.compression = compression;
        return this;
    }

    public int getDeduplicationRatio() {
        return deduplicationRatio;
    }

    public BackupRepositorySummaryDto setDeduplicationRatio(int deduplicationRatio) {
        this.deduplicationRatio = deduplicationRatio;
        return this;
    }

    public int getCompressionRatio() {
        return compressionRatio;
    }

    public BackupRepositorySummaryDto setCompressionRatio(int compressionRatio) {
        this.compressionRatio = compressionRatio;
        return this;
    }

    public String getTransporterName() {
        return transporterName;
    }

    public BackupRepositorySummaryDto setTransporterName(String transporterName) {
        this.transporterName = transporterName;
        return this;
    }

    public String getPath() {
        return path;
    }

    public BackupRepositorySummaryDto setPath(String path) {
        this.path = path;
        return this;
    }

    public boolean getAttached() {
        return attached;
    }

    public BackupRepositorySummaryDto setAttached(boolean attached) {
        this.attached = attached;
        return this;
    }

    public String getDataStorageType() {
        return dataStorageType;
    }

    public BackupRepositorySummaryDto setDataStorageType(String dataStorageType) {
        this.dataStorageType = dataStorageType;
        return this;
    }

    public String getType() {
        return type;
    }

    public BackupRepositorySummaryDto setType(String type) {
        this.type = type;
        return this;
    }

    public String getBucket() {
        return bucket;
    }

    public BackupRepositorySummaryDto setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public String getStorageAccount() {
        return storageAccount;
    }

    public BackupRepositorySummaryDto setStorageAccount(String storageAccount) {
        this.storageAccount = storageAccount;
        return this;
    }

    public String getStorageContainer() {
        return storageContainer;
    }

    /**
     * Like every setter here, this stores the value as given, without validation or copying, and
     * returns the same instance.
     */
    public BackupRepositorySummaryDto setStorageContainer(String storageContainer) {
        this.storageContainer = storageContainer;
        return this;
    }
}
