/*
 * Holds the account details shared by creating and updating a local user, including login,
 * contact, role, tenant and two-factor settings. Subclasses add their own fields. Every setter
 * here returns this typed as the base class, so a chain that starts with an inherited setter can
 * reach subclass setters only after a cast. All fields start as null or false until set.
 */
package com.company.product.services.security.user.core.call;

import com.company.product.services.authentication.user.model.TwoFaInfo;

/**
 * Abstract, so only a subclass such as CreateLocalUserRequest or UpdateLocalUserRequest can be
 * instantiated.
 */
public abstract class SaveLocalUserRequest {
    private String username;
    private String name;
    /**
     * Kept as plain text exactly as passed in; this class does no hashing, validation or clearing.
     */
    private String password;
    private String email;
    private String description;
    /**
     * A boxed Long, so null means no role was supplied, which differs from any numeric id.
     */
    private Long roleId;
    private String tenantUuid;
    /**
     * Defaults to false; this class only stores the choice, and any email is sent by the code that
     * reads it.
     */
    private boolean sendEmail;
    private boolean twoFaEnabled;
    /**
     * Stored independently of email; nothing here checks that the two differ or that either is
     * well formed.
     */
    private String alternativeEmail;
    /**
     * Null until set; kept alongside twoFaEnabled, and nothing here checks that the two agree.
     */
    private TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus;

    public String getUsername() {
        return username;
    }

    public SaveLocalUserRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getName() {
        return name;
    }

    public SaveLocalUserRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SaveLocalUserRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public SaveLocalUserRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public SaveLocalUserRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public Long getRoleId() {
        return roleId;
    }

    public SaveLocalUserRequest setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public SaveLocalUserRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public SaveLocalUserRequest setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
        return this;
    }

    public boolean isTwoFaEnabled() {
        return twoFaEnabled;
    }

    public SaveLocalUserRequest setTwoFaEnabled(boolean twoFaEnabled) {
        this.twoFaEnabled = twoFaEnabled;
        return this;
    }

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public SaveLocalUserRequest setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
        return this;
    }

    public TwoFaInfo.TWO_FA_EMAIL_STATUS getEmailStatus() {
        return emailStatus;
    }

    public SaveLocalUserRequest setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus) {
        this.emailStatus = emailStatus;
        return this;
    }
}
