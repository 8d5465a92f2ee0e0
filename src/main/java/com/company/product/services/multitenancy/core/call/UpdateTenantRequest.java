/*
 * Adds an id to every CreateTenantRequest field. The inherited setters return CreateTenantRequest,
 * so call setId before them when chaining.
 */
package com.company.product.services.multitenancy.core.call;

public class UpdateTenantRequest extends CreateTenantRequest{
    private Long id;

    public Long getId() {
        return id;
    }

    public UpdateTenantRequest setId(Long id) {
        this.id = id;
        return this;
    }

}
