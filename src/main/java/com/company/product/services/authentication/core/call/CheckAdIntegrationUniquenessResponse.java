/*
 * Two independent flags from a uniqueness check, unique and adminGroupsNotUnique; both start false
 * and nothing links them, so a caller must read each one. The setters return this for chaining.
 */
package com.company.product.services.authentication.core.call;

public class CheckAdIntegrationUniquenessResponse {

    private boolean unique;
    private boolean adminGroupsNotUnique;

    public boolean isUnique() {
        return unique;
    }

    public CheckAdIntegrationUniquenessResponse setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public boolean isAdminGroupsNotUnique() {
        return adminGroupsNotUnique;
    }

    public CheckAdIntegrationUniquenessResponse setAdminGroupsNotUnique(boolean adminGroupsNotUnique) {
        this.adminGroupsNotUnique = adminGroupsNotUnique;
        return this;
    }
}
