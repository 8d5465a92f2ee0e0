/*
 * Mutable bundle of user attributes: login, password, email, role id, permission names and an
 * enabled flag, all set through chaining setters that return this.
 */
package com.company.product.services.authentication.core.call;

public class UserAttributes {

    private String login;
    /**
     * A primitive, so it defaults to false and cannot express unset, unlike the boxed role, which
     * stays null until set.
     */
    private boolean enabled;
    private String password;
    private String email;
    private Long role;
    private String[] permissions;

    public boolean isEnabled() {
        return enabled;
    }

    public UserAttributes setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Long getRole() {
        return role;
    }

    public UserAttributes setRole(Long role) {
        this.role = role;
        return this;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getPermissions.
     */
    public UserAttributes setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserAttributes setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UserAttributes setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getLogin() {
        return login;
    }

    public UserAttributes setLogin(String login) {
        this.login = login;
        return this;
    }
}
