/*
 * The request that assignTransporters consumes: the tenant, the transporter DTOs whose vids are
 * grouped by integration type, and repository ids passed unchanged to every integration.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

public class AssignTransporterTenantRequest
{
	private Tenant tenant;
	/**
	 * A null list makes assignTransporters skip every integration call and the tenant save. An
	 * empty list still calls each integration with no vids and still rewrites the tenant's host
	 * links.
	 */
	private List<TransporterHostDto> transporters;
	private List<Long> unassignedRepositoryIDs;

	public Tenant getTenant()
	{
		return tenant;
	}

	public AssignTransporterTenantRequest setTenant(Tenant tenant)
	{
		this.tenant = tenant;
		return this;
	}

	public List<TransporterHostDto> getTransporters()
	{
		return transporters;
	}

	public AssignTransporterTenantRequest setTransporters(List<TransporterHostDto> transporters)
	{
		this.transporters = transporters;
		return this;
	}

	public List<Long> getUnassignedRepositoryIDs()
	{
		return unassignedRepositoryIDs;
	}

	public AssignTransporterTenantRequest setUnassignedRepositoryIDs(List<Long> unassignedRepositoryIDs)
	{
		this.unassignedRepositoryIDs = unassignedRepositoryIDs;
		return this;
	}
}
