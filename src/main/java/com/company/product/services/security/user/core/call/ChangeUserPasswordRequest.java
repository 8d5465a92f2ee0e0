/*
 * Carries a user id with the current and the new password for a password change; both strings are
 * stored exactly as given, and setters chain.
 */
package com.company.product.services.security.user.core.call;

public class ChangeUserPasswordRequest {
    private Long id;
    /**
     * Held as plain text for the lifetime of the object; nothing here clears it after use.
     */
    private String currentPassword;
    private String newPassword;

    public Long getId() {
        return id;
    }

    public ChangeUserPasswordRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public ChangeUserPasswordRequest setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
        return this;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public ChangeUserPasswordRequest setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }
}
