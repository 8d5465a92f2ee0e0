/*
 * Holds an AD group's id, name, state and user count together with its role, the role's tenant,
 * the group's tenant, its domain state and a license flag, as one flat record. Each setter assigns
 * one field and returns the same instance, so a record is built by chaining, e.g. new
 * ADGroupInfoDto().setId(5L).setName("g").setNumberUsers(3L). No setter checks or converts its
 * argument. Every field is a wrapper type, so anything not set reads back as null.
 */
package com.company.product.services.security.ad.adgroup.mining.dto;

import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

/**
 * The class stores ADGroup information together with extra information include:
 * <p>
 *      1. roleName -> current role name of ADGroup
 *      2. numberUsers -> number of users what have current ADGroup.
 *      3. roleTenantType -> Tenant's Type of this ADGroup information
 *      4. tenantName -> Tenant's name of this ADGroup information
 *      5. adDomainState -> Status of ADDomain what this ADGroup is belong to
 *      6. isRoleDisabledByUnsupportedLicense -> flag to know ADGroup's role is disabled or not
 */
public class ADGroupInfoDto {
    private Long id;

    private String name;

    private ADGroup.STATE state;

    /**
     * Null when never set, which is different from a count of zero.
     */
    private Long numberUsers;

    private Long roleId;

    private String roleName;

    /**
     * The role's tenant name and type are stored apart from tenantUuid, tenantId and tenantName
     * below, and no setter fills one set from the other.
     */
    private String roleTenantName;
    private Role.TENANT_TYPE roleTenantType;

    private String tenantUuid;

    private Long tenantId;

    private String tenantName;

    private ADDomain.STATE adDomainState;

    /**
     * Boxed flag with three states: null when never set, otherwise true or false.
     */
    private Boolean isRoleDisabledByUnsupportedLicense;

    /**
     * Returns this rather than void so calls can be chained; if a field is set twice, the last
     * call wins.
     */
    public ADGroupInfoDto setId(Long id) {
        this.id = id;
        return this;
    }

    public ADGroupInfoDto setName(String name) {
        this.name = name;
        return this;
    }

    public ADGroupInfoDto setState(ADGroup.STATE state) {
        this.state = state;
        return this;
    }

    public ADGroupInfoDto setNumberUsers(Long numberUsers) {
        this.numberUsers = numberUsers;
        return this;
    }

    public ADGroupInfoDto setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public ADGroupInfoDto setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public ADGroupInfoDto setRoleTenantName(String roleTenantName) {
        this.roleTenantName = roleTenantName;
        return this;
    }

    public ADGroupInfoDto setRoleTenantType(Role.TENANT_TYPE roleTenantType) {
        this.roleTenantType = roleTenantType;
        return this;
    }

    public ADGroupInfoDto setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public ADGroupInfoDto setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public ADGroupInfoDto setTenantName(String tenantName) {
        this.tenantName = tenantName;
        return this;
    }

    public ADGroupInfoDto setAdDomainState(ADDomain.STATE adDomainState) {
        this.adDomainState = adDomainState;
        return this;
    }

    /**
     * Setter and getter both keep the "Is" in their names, so bean tools that derive the property
     * from getIsRoleDisabledByUnsupportedLicense see a property named
     * isRoleDisabledByUnsupportedLicense.
     */
    public ADGroupInfoDto setIsRoleDisabledByUnsupportedLicense(Boolean isRoleDisabledByUnsupportedLicense) {
        this.isRoleDisabledByUnsupportedLicense = isRoleDisabledByUnsupportedLicense;
        return this;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ADGroup.STATE getState() {
        return state;
    }

    public Long getNumberUsers() {
        return numberUsers;
    }

    public Long getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleTenantName() {
        return roleTenantName;
    }

    public Role.TENANT_TYPE getRoleTenantType() {
        return roleTenantType;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public ADDomain.STATE getAdDomainState() {
        return adDomainState;
    }

    /**
     * Unboxing this into a boolean throws NullPointerException when the flag was never set, so
     * check for null first.
     */
    public Boolean getIsRoleDisabledByUnsupportedLicense() {
        return isRoleDisabledByUnsupportedLicense;
    }
}
