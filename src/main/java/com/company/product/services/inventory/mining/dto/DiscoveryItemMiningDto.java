/*
 * Mutable row describing one discovery item for the mining list: identity, naming, state enums,
 * flags, counts and an alert. Every setter returns this, so a row can be built in one chained
 * expression, as the PostgreSQL transformer does. Nothing is validated or derived here; each field
 * holds exactly what the builder put in, and anything not set stays at its default.
 */
package com.company.product.services.inventory.mining.dto;

import com.company.product.api.constants.ApiConstants;

public class DiscoveryItemMiningDto {

    /**
     * Primitive, so an unset id reads as 0 rather than null. The PostgreSQL transformer converts a
     * BigInteger or Long column value into this.
     */
    private long id;
    private String vid;
    private String masterVid;
    private String name;
    private String type;
    /**
     * These enum fields, like every other reference field here, are null until set.
     */
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    /**
     * Flags are boxed Boolean, so null means not set and is distinct from false. Callers that
     * unbox them must check for null first.
     */
    private Boolean preventModification;
    private Boolean locked;
    private Boolean confirmToProceed;
    private Boolean wasDiscoveredOnce;
    private Boolean wasEdited;
    /**
     * Boxed, so null when not filled. Rows from the PostgreSQL list query set only id, name,
     * masterVid and type and leave this and everything below null.
     */
    private Integer progress;

    /**
     * None of this group has a column in the PostgreSQL query, so rows built there carry null
     * here.
     */
    private String targetVid;
    private Integer hostCount;
    private Integer vmCount;
    private String subType;
    private Integer vmTemplateCount;

    /**
     * The three alert fields are independent. Nothing ties a code to a title or description, so
     * any mix of null and set values is possible.
     */
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;

    public long getId() {
        return id;
    }

    public String getVid() {
        return vid;
    }

    public String getMasterVid() {
        return masterVid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public ApiConstants.STATE getState() {
        return state;
    }

    public ApiConstants.DISCOVERY_ITEM_STATUS getStatus() {
        return status;
    }

    public ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS getChangeStatus() {
        return changeStatus;
    }

    /**
     * Returns the stored box as is, possibly null; no default is applied.
     */
    public Boolean getPreventModification() {
        return preventModification;
    }

    public Boolean getLocked() {
        return locked;
    }

    public Boolean getConfirmToProceed() {
        return confirmToProceed;
    }

    public Boolean getWasDiscoveredOnce() {
        return wasDiscoveredOnce;
    }

    public Boolean getWasEdited() {
        return wasEdited;
    }

    public Integer getProgress() {
        return progress;
    }

    public String getTargetVid() {
        return targetVid;
    }

    public Integer getHostCount() {
        return hostCount;
    }

    public Integer getVmCount() {
        return vmCount;
    }

    public String getSubType() {
        return subType;
    }

    public Integer getVmTemplateCount() {
        return vmTemplateCount;
    }

    public Long getAlertErrorCode() {
        return alertErrorCode;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertDescription() {
        return alertDescription;
    }

    /**
     * Setters return this instead of void. Because of that they do not match the JavaBeans
     * write-method signature that java.beans introspection looks for.
     */
    public DiscoveryItemMiningDto setId(long id) {
        this.id = id;
        return this;
    }

    public DiscoveryItemMiningDto setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public DiscoveryItemMiningDto setMasterVid(String masterVid) {
        this.masterVid = masterVid;
        return this;
    }

    public DiscoveryItemMiningDto setName(String name) {
        this.name = name;
        return this;
    }

    public DiscoveryItemMiningDto setType(String type) {
        this.type = type;
        return this;
    }

    public DiscoveryItemMiningDto setState(ApiConstants.STATE state) {
        this.state = state;
        return this;
    }

    public DiscoveryItemMiningDto setStatus(ApiConstants.DISCOVERY_ITEM_STATUS status) {
        this.status = status;
        return this;
    }

    public DiscoveryItemMiningDto setChangeStatus(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    public DiscoveryItemMiningDto setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public DiscoveryItemMiningDto setLocked(Boolean locked) {
        this.locked = locked;
        return this;
    }

    public DiscoveryItemMiningDto setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public DiscoveryItemMiningDto setWasDiscoveredOnce(Boolean wasDiscoveredOnce) {
        this.wasDiscoveredOnce = wasDiscoveredOnce;
        return this;
    }

    public DiscoveryItemMiningDto setWasEdited(Boolean wasEdited) {
        this.wasEdited = wasEdited;
        return this;
    }

    public DiscoveryItemMiningDto setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public DiscoveryItemMiningDto setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    public DiscoveryItemMiningDto setHostCount(Integer hostCount) {
        this.hostCount = hostCount;
        return this;
    }

    public DiscoveryItemMiningDto setVmCount(Integer vmCount) {
        this.vmCount = vmCount;
        return this;
    }

    public DiscoveryItemMiningDto setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public DiscoveryItemMiningDto setVmTemplateCount(Integer vmTemplateCount) {
        this.vmTemplateCount = vmTemplateCount;
        return this;
    }

    public DiscoveryItemMiningDto setAlertErrorCode(Long alertErrorCode) {
        this.alertErrorCode = alertErrorCode;
        return this;
    }

    public DiscoveryItemMiningDto setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
        return this;
    }

    public DiscoveryItemMiningDto setAlertDescription(String alertDescription) {
        this.alertDescription = alertDescription;
        return this;
    }
}
