/*
 * Describes whether a storage supports snapshots, with a result of SUPPORTED, UNSUPPORTED or
 * INACCESSIBLE. Each factory fills the storage mapping fields that its case carries. isSupported,
 * hasStorageMapping and getStorageSnapshotUuid combine the result with the storage id. Together
 * they let a caller tell apart storage that is supported, storage that is mapped but unreachable,
 * and storage that is unmapped.
 */
package com.company.product.services.storagesnapshot.call;

import com.company.product.constants.CommonConstants;

import org.apache.commons.lang3.StringUtils;

public class GetSupportedStorageSnapshotResponse {
    private RESULT result;
    private String storageVid;
    private String storageName;
    private CommonConstants.StorageSnapshotDeviceType storageType;
    private String hypervisorStorageVid;
    private String reason;
    private String hostMorId;

    public enum RESULT {
        SUPPORTED,
        UNSUPPORTED,
        INACCESSIBLE
    }

    public RESULT getResult() {
        return result;
    }

    /**
     * The public constructor sets only the result; all other fields start null until the chained
     * setters fill them.
     */
    public GetSupportedStorageSnapshotResponse(RESULT result) {
        this.result = result;
    }

    public String getStorageVid() {
        return storageVid;
    }

    public GetSupportedStorageSnapshotResponse setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    public String getStorageName() {
        return storageName;
    }

    public GetSupportedStorageSnapshotResponse setStorageName(String storageName) {
        this.storageName = storageName;
        return this;
    }

    public CommonConstants.StorageSnapshotDeviceType getStorageType() {
        return storageType;
    }

    public GetSupportedStorageSnapshotResponse setStorageType(CommonConstants.StorageSnapshotDeviceType storageType) {
        this.storageType = storageType;
        return this;
    }

    public String getHypervisorStorageVid() {
        return hypervisorStorageVid;
    }

    public GetSupportedStorageSnapshotResponse setHypervisorStorageVid(String hypervisorStorageVid) {
        this.hypervisorStorageVid = hypervisorStorageVid;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public GetSupportedStorageSnapshotResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getHostMorId() {
        return hostMorId;
    }

    public GetSupportedStorageSnapshotResponse setHostMorId(String hostMorId) {
        this.hostMorId = hostMorId;
        return this;
    }

    /**
     * Requires both SUPPORTED and a non-empty storageVid, so a SUPPORTED response whose storageVid
     * is empty or null still yields false.
     */
    public boolean isSupported() {
        return result.equals(RESULT.SUPPORTED) && StringUtils.isNotEmpty(getStorageVid());
    }

    public boolean hasStorageMapping() {
        // True when the storage is supported, or when it was mapped but is inaccessible. An
        // INACCESSIBLE response counts here even with an empty storageVid, while an UNSUPPORTED
        // one never does.
        return isSupported() || RESULT.INACCESSIBLE.equals(result);
    }

    /**
     * Unsupported responses carry no storage fields, only an optional reason.
     */
    public static GetSupportedStorageSnapshotResponse notSupported() {
        return new GetSupportedStorageSnapshotResponse(RESULT.UNSUPPORTED);
    }

    public static GetSupportedStorageSnapshotResponse notSupported(String reason) {
        return new GetSupportedStorageSnapshotResponse(RESULT.UNSUPPORTED).setReason(reason);
    }

    /**
     * Inaccessible responses keep the full storage mapping and a reason, but no hostMorId.
     */
    public static GetSupportedStorageSnapshotResponse notSupportedByStorageInaccessible(CommonConstants.StorageSnapshotDeviceType storageType,
                                                                                        String storageVid,
                                                                                        String storageName,
                                                                                        String hypervisorStorageVid,
                                                                                        String reason) {
        return new GetSupportedStorageSnapshotResponse(RESULT.INACCESSIBLE)
                .setStorageType(storageType)
                .setStorageVid(storageVid)
                .setStorageName(storageName)
                .setHypervisorStorageVid(hypervisorStorageVid)
                .setReason(reason);
    }

    /**
     * Supported responses carry the mapping and hostMorId, but no reason.
     */
    public static GetSupportedStorageSnapshotResponse supported(CommonConstants.StorageSnapshotDeviceType storageType,
                                                                 String storageVid,
                                                                 String storageName,
                                                                 String hypervisorStorageVid,
                                                                 String hostMorId) {
        return new GetSupportedStorageSnapshotResponse(RESULT.SUPPORTED)
                .setStorageType(storageType)
                .setStorageVid(storageVid)
                .setStorageName(storageName)
                .setHypervisorStorageVid(hypervisorStorageVid)
                .setHostMorId(hostMorId);
    }

    public String getStorageSnapshotUuid() {
        // Joins the storage type's enum name and the storage id with a hyphen, so a type named T
        // with id v1 gives T-v1. Returns null whenever isSupported is false, including for
        // INACCESSIBLE responses.
        return isSupported() ? getStorageType().name() + "-" + getStorageVid() : null;
    }
}
