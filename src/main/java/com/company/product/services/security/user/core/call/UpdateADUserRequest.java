/*
 * Carries the changes allowed for an AD user: description, role and two-factor settings, keyed by
 * the user id. It has no name, email or password and does not extend SaveLocalUserRequest, so code
 * handling both kinds of user reads each type separately. Setters return this.
 */
package com.company.product.services.security.user.core.call;

import com.company.product.services.authentication.user.model.TwoFaInfo;

public class UpdateADUserRequest {
    private Long id;
    private String description;
    /**
     * Boxed, so null means no role was given, distinct from any real id.
     */
    private Long roleId;
    /**
     * Set by the caller separately from roleId; nothing here compares roleId with a previous
     * value, so the two must be kept consistent by whoever fills them.
     */
    private boolean roleChanged;
    private boolean applyPermissions;
    /**
     * Its accessors are isTwoFaEnabled and setTwoFaEnabled; the setter assigns without this since
     * the parameter name differs.
     */
    private boolean isTwoFaEnabled;
    private TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus;

    public Long getId() {
        return id;
    }

    public UpdateADUserRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public UpdateADUserRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public Long getRoleId() {
        return roleId;
    }

    public UpdateADUserRequest setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public boolean isRoleChanged() {
        return roleChanged;
    }

    public UpdateADUserRequest setRoleChanged(boolean roleChanged) {
        this.roleChanged = roleChanged;
        return this;
    }

    public boolean isApplyPermissions() {
        return applyPermissions;
    }

    public UpdateADUserRequest setApplyPermissions(boolean applyPermissions) {
        this.applyPermissions = applyPermissions;
        return this;
    }

    public boolean isTwoFaEnabled() {
        return isTwoFaEnabled;
    }

    public UpdateADUserRequest setTwoFaEnabled(boolean twoFaEnabled) {
        isTwoFaEnabled = twoFaEnabled;
        return this;
    }

    public TwoFaInfo.TWO_FA_EMAIL_STATUS getEmailStatus() {
        return emailStatus;
    }

    public UpdateADUserRequest setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS emailStatus) {
        this.emailStatus = emailStatus;
        return this;
    }
}
