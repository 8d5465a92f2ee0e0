/*
 * Carries one row of user information together with the role, tenant and AD group details attached
 * to that user. Every setter returns this instance, so a row can be filled in a single chain.
 * Every field is a boxed type or a reference, so any of them is null until it is set. The
 * administrator flag is exposed twice: once as a plain boolean and once as the raw nullable value.
 */
package com.company.product.services.security.user.mining.dto;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

public class UserInfoDto {

    private Long id;
    private String username;
    private String name;
    private User.TYPE userType;
    private User.STATE state;
    /**
     * The role fields are set independently of the user's own tenant fields; nothing here keeps
     * roleTenantName or roleTenantType in step with tenantName or tenantId.
     */
    private Long roleId;
    private String roleName;
    private String roleTenantName;
    private Role.TENANT_TYPE roleTenantType;
    private String tenantUuid;
    private Long tenantId;
    private String tenantName;
    private String adGroupName;
    private ADGroup.STATE adGroupState;
    /**
     * Holds one of three values: true, false, or null when it was never set. The two getters below
     * read it differently.
     */
    private Boolean isAdministrator;

    public Long getId() {
        return id;
    }

    public UserInfoDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public UserInfoDto setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserInfoDto setName(String name) {
        this.name = name;
        return this;
    }

    public User.TYPE getUserType() {
        return userType;
    }

    public UserInfoDto setUserType(User.TYPE userType) {
        this.userType = userType;
        return this;
    }

    public User.STATE getState() {
        return state;
    }

    public UserInfoDto setState(User.STATE state) {
        this.state = state;
        return this;
    }

    public Long getRoleId() {
        return roleId;
    }

    public UserInfoDto setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public UserInfoDto setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleTenantName() {
        return roleTenantName;
    }

    public UserInfoDto setRoleTenantName(String roleTenantName) {
        this.roleTenantName = roleTenantName;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public UserInfoDto setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public UserInfoDto setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getTenantName() {
        return tenantName;
    }

    public UserInfoDto setTenantName(String tenantName) {
        this.tenantName = tenantName;
        return this;
    }

    public Role.TENANT_TYPE getRoleTenantType() {
        return roleTenantType;
    }

    public UserInfoDto setRoleTenantType(Role.TENANT_TYPE roleTenantType) {
        this.roleTenantType = roleTenantType;
        return this;
    }

    public String getAdGroupName() {
        return adGroupName;
    }

    public UserInfoDto setAdGroupName(String adGroupName) {
        this.adGroupName = adGroupName;
        return this;
    }

    public ADGroup.STATE getAdGroupState() {
        return adGroupState;
    }

    public UserInfoDto setAdGroupState(ADGroup.STATE adGroupState) {
        this.adGroupState = adGroupState;
        return this;
    }

    /**
     * Treats null as false by way of Boolean.TRUE.equals, so callers get a plain boolean without a
     * null check. For example, an unset flag returns false here but null from getAdministrator.
     */
    public boolean isAdministrator() {
        return Boolean.TRUE.equals(isAdministrator);
    }

    /**
     * Returns the stored value unchanged, including null, for callers that need to tell "not set"
     * apart from false.
     */
    public Boolean getAdministrator() {
        return isAdministrator;
    }

    /**
     * Accepts null, which puts the flag back in the unset state.
     */
    public UserInfoDto setAdministrator(Boolean administrator) {
        isAdministrator = administrator;
        return this;
    }
}
