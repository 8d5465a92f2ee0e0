/*
 * Holds the names of repository items whose assignment failed, one list for new items and one for
 * unassigned items.
 */
package com.company.product.services.multitenancy.discovery.call;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AssignRepositoriesResponse
{
	private List<String> failedNewItems;

	private List<String> failedUnassignedItems;

	public List<String> getFailedNewItems()
	{
		return failedNewItems;
	}

	public AssignRepositoriesResponse setFailedNewItems(List<String> failedNewItems)
	{
		this.failedNewItems = failedNewItems;
		return this;
	}

	public List<String> getFailedUnassignedItems()
	{
		return failedUnassignedItems;
	}

	public AssignRepositoriesResponse setFailedUnassignedItems(List<String> failedUnassignedItems)
	{
		this.failedUnassignedItems = failedUnassignedItems;
		return this;
	}

	/**
	 * A null list and an empty list both count as no error, so a response whose lists were never
	 * set reports success.
	 */
	public boolean hasError()
	{
		return CollectionUtils.isNotEmpty(getFailedNewItems()) ||
				CollectionUtils.isNotEmpty(getFailedUnassignedItems());

	}
}
