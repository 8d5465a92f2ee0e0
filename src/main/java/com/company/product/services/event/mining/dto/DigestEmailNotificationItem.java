/*
 * Holds one digest notification line (date, title and description) and orders items by
 * notification date, earliest first.
 */
package com.company.product.services.event.mining.dto;

import org.joda.time.DateTime;

public class DigestEmailNotificationItem implements Comparable<DigestEmailNotificationItem> {

	private DateTime notificationDate;
	private String title;
	private String description;

	public DateTime getNotificationDate() {
		return notificationDate;
	}

	public DigestEmailNotificationItem setNotificationDate(DateTime notificationDate) {
		this.notificationDate = notificationDate;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public DigestEmailNotificationItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public DigestEmailNotificationItem setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Delegates to Joda DateTime.compareTo, which compares instants. Two items at the same moment
	 * in different time zones therefore compare equal. A null date on either side throws
	 * NullPointerException.
	 */
	public int compareTo(DigestEmailNotificationItem o) {
		return getNotificationDate().compareTo(o.getNotificationDate());
	}
}
