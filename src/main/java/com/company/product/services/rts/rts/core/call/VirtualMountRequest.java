/*
 * Describes a virtual mount: hypervisor and resource type, an id and spId, the user session,
 * whether to run asynchronously, optional application scan settings and a list of drive UUIDs.
 * Setters return this for chaining. Nothing is checked, so object fields stay null until set.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;

import java.util.List;

public class VirtualMountRequest {

    private CommonConstants.HvType hvType;
    private ResourceConstants.TYPE type;
    /**
     * Both ids are boxed Longs and null until set; unboxing an unset one into a long throws.
     */
    private Long id;
    private Long spId;
    private String userSessionId;
    /**
     * This is the only field with an initial value: mounts run asynchronously unless
     * setAsync(false) is called.
     */
    private boolean async = true;
    /**
     * Boxed, so it has three states: null when never set, or true or false when set explicitly.
     */
    private Boolean appScan;
    private FlrConstants.APP_TYPE appType;
    private List<String> originalDriveUuids;

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public VirtualMountRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public ResourceConstants.TYPE getType() {
        return type;
    }

    public VirtualMountRequest setType(ResourceConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public VirtualMountRequest setAppType(FlrConstants.APP_TYPE appType) {
        this.appType = appType;
        return this;
    }

    public Long getId() {
        return id;
    }

    public VirtualMountRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getSpId() {
        return spId;
    }

    public VirtualMountRequest setSpId(Long spId) {
        this.spId = spId;
        return this;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public VirtualMountRequest setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    public VirtualMountRequest setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public VirtualMountRequest setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return this;
    }

    public FlrConstants.APP_TYPE getAppType() {
        return appType;
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    /**
     * Stores the passed list itself, so later changes the caller makes to it show through
     * getOriginalDriveUuids.
     */
    public VirtualMountRequest setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return this;
    }

    @Override
    public String toString() {
        // Lists every field except originalDriveUuids, so drive UUIDs never appear in this string.
        return "VirtualMountRequest{" +
                "hvType=" + hvType +
                ", type=" + type +
                ", id=" + id +
                ", spId=" + spId +
                ", userSessionId='" + userSessionId + '\'' +
                ", async=" + async +
                ", appScan=" + appScan +
                ", appType=" + appType +
                '}';
    }
}
