/*
 * Carries the inputs of an inventory assignment: the target tenant, a set of hypervisor type
 * strings and the tenant's inventory DTO. Each setter returns this so a request can be built in
 * one chained expression, and no field is checked or given a default.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Set;

public class AssignInventoryTenantRequest
{
	private Tenant tenant;
	private Set<String> hvTypes;
	private TenantInventoryDto tenantInventory;

	public Set<String> getHvTypes()
	{
		return hvTypes;
	}

	public AssignInventoryTenantRequest setHvTypes(Set<String> hvTypes)
	{
		this.hvTypes = hvTypes;
		return this;
	}

	public Tenant getTenant()
	{
		return tenant;
	}

	public AssignInventoryTenantRequest setTenant(Tenant tenant)
	{
		this.tenant = tenant;
		return this;
	}

	public TenantInventoryDto getTenantInventory()
	{
		return tenantInventory;
	}

	public AssignInventoryTenantRequest setTenantInventory(TenantInventoryDto inventory)
	{
		this.tenantInventory = inventory;
		return this;
	}
}
