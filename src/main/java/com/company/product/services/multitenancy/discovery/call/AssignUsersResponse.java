/*
 * Collects the usernames whose create, edit or delete failed, each kind in its own list created on
 * its first add. hasError is true when any of the three lists has an entry. A getter for a kind
 * that was never added returns null, not an empty list.
 */
package com.company.product.services.multitenancy.discovery.call;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AssignUsersResponse
{
	private List<String> failedNewItems;

	private List<String> failedEditItems;

	private List<String> failedDeleteItems;

	public List<String> getFailedDeleteItems()
	{
		return failedDeleteItems;
	}

	public List<String> getFailedEditItems()
	{
		return failedEditItems;
	}

	public List<String> getFailedNewItems()
	{
		return failedNewItems;
	}

	/**
	 * Duplicates are kept, so adding the same name twice lists it twice.
	 */
	public void addFailDeleteItem(String username)
	{
		if (failedDeleteItems == null) {
			failedDeleteItems = new ArrayList<>();
		}
		failedDeleteItems.add(username);
	}

	public void addFailedNewItem(String username)
	{
		if (failedNewItems == null) {
			failedNewItems = new ArrayList<>();
		}
		failedNewItems.add(username);
	}

	public void addFailedEditItem(String username)
	{
		if (failedEditItems == null) {
			failedEditItems = new ArrayList<>();
		}
		failedEditItems.add(username);
	}

	public boolean hasError()
	{
		return CollectionUtils.isNotEmpty(failedEditItems) || CollectionUtils.isNotEmpty(failedNewItems) || CollectionUtils.isNotEmpty(failedDeleteItems);
	}
}
