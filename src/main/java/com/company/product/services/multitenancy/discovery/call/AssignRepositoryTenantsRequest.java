/*
 * A chained-setter request naming a tenant, the backup repositories to assign to it and a flag for
 * whether the tenant is new.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

public class AssignRepositoryTenantsRequest
{
	private Tenant tenant;
	private List<BackupRepositoryDto> repositories;
	/**
	 * The field is boxed and has no default, so getNewTenant returns null until the setter is
	 * called; callers that unbox it must allow for that.
	 */
	Boolean isNewTenant;

	public Tenant getTenant()
	{
		return tenant;
	}

	public AssignRepositoryTenantsRequest setTenant(Tenant tenant)
	{
		this.tenant = tenant;
		return this;
	}

	public List<BackupRepositoryDto> getRepositories()
	{
		return repositories;
	}

	public AssignRepositoryTenantsRequest setRepositories(List<BackupRepositoryDto> repositories)
	{
		this.repositories = repositories;
		return this;
	}

	public Boolean getNewTenant()
	{
		return isNewTenant;
	}

	public AssignRepositoryTenantsRequest setNewTenant(Boolean newTenant)
	{
		isNewTenant = newTenant;
		return this;
	}
}
