/*
 * Describes the source and target that an item-recovery session is opened against: hypervisor
 * kind, target id and type, savepoint id, two feature flags, application type and a proxy
 * identifier. It is a mutable bean whose setters return this for chaining. Every field is a boxed
 * type or an object, so any of them may be null when read. toString spreads the fields over
 * separate lines.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;

/**
 * Source/target descriptor used to construct an open request.
 */
public class SessionRequestDto {
    private CommonConstants.HvType hvType;
    /**
     * This is Long rather than long, so a missing id is null, and unboxing it would throw
     * NullPointerException.
     */
    private Long targetId;
    private ResourceConstants.TYPE targetType;
    private Long savePointId;
    /**
     * Both flags are Boolean objects, and null means not specified, which is distinct from false.
     */
    private Boolean olrSupport;
    private Boolean appScan;
    /**
     * Uses the same APP_TYPE enum that the RecoveryIntegration implementations return from
     * getType, e.g. EXCHANGE or MS_SQL.
     */
    private FlrConstants.APP_TYPE appType;
    private String proxyTransporterVid;

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SessionRequestDto setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public ResourceConstants.TYPE getTargetType() {
        return targetType;
    }

    public SessionRequestDto setTargetType(ResourceConstants.TYPE targetType) {
        this.targetType = targetType;
        return this;
    }

    public Long getTargetId() {
        return targetId;
    }

    public SessionRequestDto setTargetId(Long targetId) {
        this.targetId = targetId;
        return this;
    }

    public Long getSavePointId() {
        return savePointId;
    }

    public SessionRequestDto setSavePointId(Long savePointId) {
        this.savePointId = savePointId;
        return this;
    }

    public Boolean getOlrSupport() {
        return olrSupport;
    }

    public SessionRequestDto setOlrSupport(Boolean olrSupport) {
        this.olrSupport = olrSupport;
        return this;
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public SessionRequestDto setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return this;
    }

    public FlrConstants.APP_TYPE getAppType() {
        return appType;
    }

    public SessionRequestDto setAppType(FlrConstants.APP_TYPE appType) {
        this.appType = appType;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public SessionRequestDto setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    @Override
    public String toString() {
        // Each field starts on its own line after the opening brace, e.g. SessionRequestDto{
        // followed by hvType=..., and only proxyTransporterVid is quoted.
        return "SessionRequestDto{" +
            "\nhvType=" + hvType +
            ",\n targetType=" + targetType +
            ",\n targetId=" + targetId +
            ",\n savePointId=" + savePointId +
            ",\n olrSupport=" + olrSupport +
            ",\n appScan=" + appScan +
            ",\n appType=" + appType +
            ",\n proxyTransporterVid='" + proxyTransporterVid + '\'' +
            '}';
    }
}
