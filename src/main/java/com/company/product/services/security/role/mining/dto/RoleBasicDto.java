/*
 * Holds a summary of one role: its id, name, user count, tenant identity and type, role type, and
 * administrator and license-disabled flags. Each setter returns the same instance, so a builder
 * can chain calls such as new RoleBasicDto().setId(1L).setName("x"). Only isPreventModification
 * derives a value; every other member reads or writes one field.
 */
package com.company.product.services.security.role.mining.dto;

import com.company.product.services.security.role.core.model.Role;

public class RoleBasicDto {

    private Long id;
    private String name;
    private Long numberUsers;
    private String tenantName;
    private Role.TENANT_TYPE tenantType;
    private Role.TYPE type;
    private Boolean isAdministrator;
    private String tenantUuid;
    private Long tenantId;
    private Boolean isDisabledByUnsupportedLicense;

    /**
     * Reads the same field as getIsAdministrator, so either accessor name gives the same value.
     */
    public Boolean getAdministrator() {
        return isAdministrator;
    }

    /**
     * Reads the same field as getIsDisabledByUnsupportedLicense.
     */
    public Boolean getDisabledByUnsupportedLicense() {
        return isDisabledByUnsupportedLicense;
    }

    /**
     * Boolean.TRUE.equals avoids unboxing a null flag, so TRUE gives true, while FALSE or an unset
     * flag gives false.
     */
    public boolean isPreventModification() {
        return Boolean.TRUE.equals(isAdministrator);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getNumberUsers() {
        return numberUsers;
    }

    public String getTenantName() {
        return tenantName;
    }

    public Role.TENANT_TYPE getTenantType() {
        return tenantType;
    }

    public Role.TYPE getType() {
        return type;
    }

    public Boolean getIsAdministrator() {
        return isAdministrator;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Boolean getIsDisabledByUnsupportedLicense() {
        return isDisabledByUnsupportedLicense;
    }

    public RoleBasicDto setId(Long id) {
        this.id = id;
        return this;
    }

    public RoleBasicDto setName(String name) {
        this.name = name;
        return this;
    }

    public RoleBasicDto setNumberUsers(Long numberUsers) {
        this.numberUsers = numberUsers;
        return this;
    }

    public RoleBasicDto setTenantName(String tenantName) {
        this.tenantName = tenantName;
        return this;
    }

    public RoleBasicDto setTenantType(Role.TENANT_TYPE tenantType) {
        this.tenantType = tenantType;
        return this;
    }

    public RoleBasicDto setType(Role.TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * The parameter name differs from the field, so no "this." is needed here; the value written
     * feeds both administrator getters and isPreventModification.
     */
    public RoleBasicDto setIsAdministrator(Boolean administrator) {
        isAdministrator = administrator;
        return this;
    }

    public RoleBasicDto setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public RoleBasicDto setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Writes the field read by both license-flag getters.
     */
    public RoleBasicDto setIsDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }
}
