/*
 * Carries what is needed to reset a tenant's credentials. This is the tenant, an ADMIN or GUEST
 * type, login, password, email, an enabled flag and a permissions array. It extends
 * AsyncSupportedRequest, and every setter returns this for chaining.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

public class ResetCredentialsRequest extends AsyncSupportedRequest {
    private Tenant tenant;
    private TYPE type;
    private String login;
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public ResetCredentialsRequest setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Returns the stored array itself. A caller that writes into it changes the request's
     * permissions.
     */
    public String[] getPermissions() {
        return permissions;
    }

    public ResetCredentialsRequest setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * This C-style declaration is the same as String[]. The field is declared after its accessors,
     * which Java allows because field order inside a class does not matter for methods.
     */
    private String permissions[];
    /**
     * This is kept as a plain String in the object for as long as the request lives.
     */
    private String password;
    private String email;

    public String getEmail() {
        return email;
    }

    public ResetCredentialsRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public ResetCredentialsRequest setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public ResetCredentialsRequest setType(TYPE type) {
        this.type = type;
        return this;
    }


    public String getLogin() {
        return login;
    }

    public ResetCredentialsRequest setLogin(String login) {
        this.login = login;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ResetCredentialsRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * This is the only choice of credential kind. A null type is also possible when setType is
     * never called.
     */
    public enum TYPE {
        ADMIN, GUEST
    }
}
