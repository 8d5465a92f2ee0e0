/*
 * Extends the shared local-user fields with the id of the user to update and two flags,
 * roleChanged and applyPermissions, defaulting to null and false.
 */
package com.company.product.services.security.user.core.call;

public class UpdateLocalUserRequest extends SaveLocalUserRequest {
    private Long id;
    private boolean roleChanged;
    private boolean applyPermissions;

    public Long getId() {
        return id;
    }

    /**
     * Returns UpdateLocalUserRequest, so calling it first keeps later subclass setters reachable
     * in a chain.
     */
    public UpdateLocalUserRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public boolean isRoleChanged() {
        return roleChanged;
    }

    public UpdateLocalUserRequest setRoleChanged(boolean roleChanged) {
        this.roleChanged = roleChanged;
        return this;
    }

    public boolean isApplyPermissions() {
        return applyPermissions;
    }

    public UpdateLocalUserRequest setApplyPermissions(boolean applyPermissions) {
        this.applyPermissions = applyPermissions;
        return this;
    }
}
