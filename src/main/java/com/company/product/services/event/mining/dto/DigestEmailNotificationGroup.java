/*
 * Names a group of digest notification items and orders groups by name. A list of groups can
 * therefore be sorted with Collections.sort.
 */
package com.company.product.services.event.mining.dto;

import java.util.List;

public class DigestEmailNotificationGroup implements Comparable<DigestEmailNotificationGroup> {

	private String notificationGroupName;
	private List<DigestEmailNotificationItem> digestEmailNotificationItems;

	public String getNotificationGroupName() {
		return notificationGroupName;
	}

	public DigestEmailNotificationGroup setNotificationGroupName(String notificationGroupName) {
		this.notificationGroupName = notificationGroupName;
		return this;
	}

	public List<DigestEmailNotificationItem> getDigestEmailNotificationItems() {
		return digestEmailNotificationItems;
	}

	public DigestEmailNotificationGroup setDigestEmailNotificationItems(List<DigestEmailNotificationItem>
																				digestEmailNotificationItems) {
		this.digestEmailNotificationItems = digestEmailNotificationItems;
		return this;
	}

	/**
	 * Uses String.compareTo, which is case-sensitive and lexicographic, so "Job" sorts before
	 * "job". A null name on either side throws NullPointerException.
	 */
	public int compareTo(DigestEmailNotificationGroup o) {
		return getNotificationGroupName().compareTo(o.getNotificationGroupName());
	}
}
